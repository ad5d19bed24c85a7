package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a binding request resolves to: the form and its entity, the bill, the files per key, the
 * form's panel keys, and each attachment field's entry key ("entry.subentry" for sub-entries, the
 * entity number for header fields).
 */
public class BindingAttachmentInfo {
    private String formNumber;
    private String billPkId;
    private String entityNumber;
    private Map<String, List<AttDto>> attInfos = new HashMap<>();
    private final Set<String> attPanels = new HashSet<>();
    private final Map<String, String> attFieldEntryMapping = new HashMap<>();

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, List<AttDto>> getAttInfos() {
        return attInfos;
    }

    public void setAttInfos(Map<String, List<AttDto>> attInfos) {
        this.attInfos = attInfos;
    }

    public Set<String> getAttPanels() {
        return attPanels;
    }

    public Map<String, String> getAttFieldEntryMapping() {
        return attFieldEntryMapping;
    }
}
