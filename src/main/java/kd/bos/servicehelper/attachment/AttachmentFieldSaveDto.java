package kd.bos.servicehelper.attachment;

/**
 * A request to move one attachment-field temp file into the file service: where it belongs
 * (app, form, field key, bill pk, attachment pk), its temp URL and its file name.
 */
public class AttachmentFieldSaveDto {
    private final String appId;
    private final String formId;
    private final String attKey;
    private final String tempUrl;
    private final Object pkId;
    private final Object attPk;
    private final String fileName;

    public AttachmentFieldSaveDto(String appId, String formId, String attKey, String tempUrl, Object pkId, Object attPk, String fileName) {
        this.appId = appId;
        this.formId = formId;
        this.attKey = attKey;
        this.tempUrl = tempUrl;
        this.pkId = pkId;
        this.attPk = attPk;
        this.fileName = fileName;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getAttKey() {
        return attKey;
    }

    public String getTempUrl() {
        return tempUrl;
    }

    public Object getAttPk() {
        return attPk;
    }

    public String getFileName() {
        return fileName;
    }
}
