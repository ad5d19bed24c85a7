/* Stand-in for the platform: the extensions that each preview service can show. */
package kd.bos.form.attachment.util;

public class SupportPreviewTypeConstant {
    public static final String[] wpsPublicSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps"};
    public static final String[] wpsPublicV3SupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps", "ofd"};
    public static final String[] wpsPrivateSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "csv"};
    public static final String[] onlyOfficeSupportPreview = {"doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "odp"};
    public static final String[] yozoSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "ofd"};
    public static final String[] kkFileViewSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar", "7z", "xml", "md"};
}
