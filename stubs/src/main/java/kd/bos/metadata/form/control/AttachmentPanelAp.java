/* Stand-in for the platform: an attachment panel control, with its drag-ordering flag. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {
    private final boolean dragAtm;

    public AttachmentPanelAp(String key, boolean dragAtm) {
        super(key);
        this.dragAtm = dragAtm;
    }

    public boolean getDragAtm() {
        return dragAtm;
    }
}
