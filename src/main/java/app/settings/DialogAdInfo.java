/*
 * Mutable holder that the parser fills one value at a time through setters; every value, ids and
 * flags included, is kept as the raw text of the answer.
 */
package app.settings;

/**
 * One dialog advert read by DialogAdParser (a root element of the answer).
 */
public class DialogAdInfo {
    /**
     * All fields start null, so a value absent from the answer stays null rather than "".
     */
    private String id;
    private String adName;
    private String title;
    private String message;
    /**
     * Flags stay strings, so "1", "0" or any other text is kept without conversion.
     */
    private String messageFlag;
    private String content;
    private String imageFilesId;
    private String linkTitle;
    private String linkUrl;
    private String alwaysDisplayFlag;

    public void setId(String id) {
        this.id = id;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageFlag(String messageFlag) {
        this.messageFlag = messageFlag;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageFilesId(String imageFilesId) {
        this.imageFilesId = imageFilesId;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setAlwaysDisplayFlag(String alwaysDisplayFlag) {
        this.alwaysDisplayFlag = alwaysDisplayFlag;
    }
}
