/*
 * Reuses InjectCheckListener unchanged, so SSH box changes call updateLocks too.
 */
package kpn.soft.dev.kpntunnel.activities;

/** The SSH section box runs the same lock rule as the HTTP section box. */
class SshCheckListener extends InjectCheckListener
{
    SshCheckListener(ExportConfig activity) {
        super(activity);
    }
}
