/* Stand-in for the platform: attachment operations, with the code that the operation log stores. */
package kd.bos.mservice.attachment;

public enum AttachmentOpType {
    Upload("1"), Save("2");

    private final String code;

    AttachmentOpType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
