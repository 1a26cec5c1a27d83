/*
 * Binds a text to a LogView as a Runnable; running it appends that text.
 */
package kpn.soft.dev.kpntunnel.views;

class LogAppender implements Runnable
{
    final LogView view;
    final String text;

    LogAppender(LogView view, String text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        view.append(text);
    }
}
