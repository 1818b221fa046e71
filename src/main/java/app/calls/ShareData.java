package app.calls;

public final class ShareData {
    public final String label;
    public final String subject;
    public final String text;
    public final String[] recipients;
    /**
     * A passed array is stored as is, not copied. With no recipients, the array is empty, not
     * null.
     */
    public ShareData(String label, String subject, String text, String... recipients) {
        this.label = label;
        this.subject = subject;
        this.text = text;
        this.recipients = recipients;
    }
}
