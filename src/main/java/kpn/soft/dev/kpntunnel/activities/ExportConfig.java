/*
 * Screen for choosing what goes into an exported configuration: a name prefilled with the current
 * time, a message, checkboxes for the injection and SSH sections, and lock boxes under each
 * section. onCreate binds the views, checks both sections and attaches InjectCheckListener,
 * SshCheckListener and ExportClickListener, each given this activity. updateLocks keeps each
 * section's lock boxes cleared and disabled while that section is unchecked. On API 23 and later
 * the screen asks for storage read permission and closes with RESULT_CANCELED if it is refused.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import kpn.soft.dev.kpntunnel.R;

@SuppressLint("SimpleDateFormat")
public class ExportConfig extends Activity
{

    /**
     * Package-private so that classes in this package holding the activity can reach them; they
     * stay null until onCreate binds them.
     */
    EditText nameInput;
    EditText messageInput;
    CheckBox injectCheck;
    CheckBox sshCheck;
    CheckBox lockPayloadCheck;
    CheckBox lockRemoteCheck;
    CheckBox lockSshServerCheck;
    CheckBox lockSshAccountCheck;

    /**
     * Asks only when the read permission is not already granted; the call returns at once and the
     * answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 23621);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_config);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The runtime permission calls exist only from API 23, which matches the TargetApi
        // annotation on requestStoragePermission.
        if (Build.VERSION.SDK_INT >= 23) {
            requestStoragePermission();
        }

        nameInput = findViewById(R.id.export_name);
        messageInput = findViewById(R.id.export_msg);
        injectCheck = findViewById(R.id.export_inject);
        sshCheck = findViewById(R.id.export_ssh);
        lockPayloadCheck = findViewById(R.id.lock_payload);
        lockRemoteCheck = findViewById(R.id.lock_remote);
        lockSshServerCheck = findViewById(R.id.lock_ssh_server);
        lockSshAccountCheck = findViewById(R.id.lock_ssh_account);

        Button exportConfig = findViewById(R.id.export_config);
        // The default name is the fixed prefix followed by the current time in this pattern, and
        // the user can overwrite it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");

        nameInput.setText("RocketVPN " + sdf.format(new Date()));
        // Both sections start checked, so the updateLocks call in onResume, which runs after
        // onCreate, leaves all four lock boxes enabled on first display.
        injectCheck.setChecked(true);
        sshCheck.setChecked(true);

        // The listeners are attached after the setChecked calls above, so that initial checking
        // does not fire them.
        injectCheck.setOnCheckedChangeListener(new InjectCheckListener(this));
        sshCheck.setOnCheckedChangeListener(new SshCheckListener(this));
        exportConfig.setOnClickListener(new ExportClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any item counts as handled, but only home closes the
        // screen.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is treated alike. A denial, or a request cut short, ends the screen with RESULT_CANCELED.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs updateLocks on every return to the screen, including straight after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLocks();
    }

    /** Also run by the section boxes' listeners whenever a section is checked or unchecked. */
    void updateLocks() {
        // Unchecking a section also unchecks its lock boxes, so no lock stays set for an unchecked
        // section; for example, unchecking injection clears and disables both the payload and
        // remote locks.
        boolean http = injectCheck.isChecked();
        if (!http) {
            lockPayloadCheck.setChecked(false);
            lockRemoteCheck.setChecked(false);
        }
        lockPayloadCheck.setEnabled(http);
        lockRemoteCheck.setEnabled(http);

        boolean ssh = sshCheck.isChecked();
        if (!ssh) {
            lockSshServerCheck.setChecked(false);
            lockSshAccountCheck.setChecked(false);
        }
        lockSshServerCheck.setEnabled(ssh);
        lockSshAccountCheck.setEnabled(ssh);

        // The message box stays editable while at least one section is checked and is disabled
        // only when both are off.
        messageInput.setEnabled(http || ssh);
    }
}
