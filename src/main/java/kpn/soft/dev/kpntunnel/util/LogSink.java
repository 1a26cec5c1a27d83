/*
 * Receives each line that Logger formats; the main screen's log view implements it.
 */
package kpn.soft.dev.kpntunnel.util;

public interface LogSink {

    void appendLog(String text);
}
