/*
 * Stores and removes attachment-field records of entity bd_attachment and keeps the related file
 * storage and attachment relation tables in step with them. Front-end attachment maps go through
 * saveAttachments, which updates records that already exist by uid, creates the rest, and then
 * reports uploads to IAttachmentManagerService. When a page is saved, saveTempAttachments moves
 * that page's temporary files into the attachment file service through saveTemp2FileService and
 * marks the records official. Removal runs on the ATTACHMENT_COMMON_TASK pool: relation-table rows
 * are read and then deleted, unreferenced records are deleted, and temp cache entries, mapping
 * records and files are cleaned up. The rest are lookups for preview URLs, expired temp files and
 * references.
 */
package kd.bos.servicehelper.attachment;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.attachment.recover.AttachmentDeleteInfo;
import kd.bos.attachment.recover.AttachmentPropDeleteInfo;
import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentPersistenceUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper
 * 附件控件保存与删除
 * </p>
 */
@SdkPublic
public class AttachmentFieldServiceHelper {
    private static final String ATT_ID = "id";
    private static final String BILL_NUMBER = "number";
    private static final String BILL_PAGEID = "pageid";
    private static final String ATT_NAME = "name";
    private static final String ATT_SIZE = "size";
    private static final String ATT_UID = "uid";
    private static final String ATT_URL = "url";
    private static final String ATT_TYPE = "type";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_CREATETIME = "createtime";
    private static final String ATT_MODIFYTIME = "modifytime";
    private static final String ATT_DECRIPTION = "description";
    private static final String ATT_STATUS = "status";
    private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_SORT = "sort";
    private static final String FILESOURCE = "filesource";
    private static final String DRAGSEQ = "dragseq";
    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_SUCCESS = "success";
    private static final String ATT_ERROR = "error";
    private static final String ATT_CANCEL = "canceled";
    /**
     * Stored status codes, which setAttStatus and getAttStatus map to and from the front-end words
     * uploading, success, error and canceled.
     */
    private static final String ATT_UPLOADING_STATUS = "A";
    private static final String ATT_SUCCESS_STATUS = "B";
    private static final String ATT_ERROR_STATUS = "C";
    private static final String ATT_CANCEL_STATUS = "D";
    private static final String ATT_ENTITYID = "bd_attachment";
    /**
     * Value of the tempfile column: 0 means the URL still points into the temp file cache, and 1
     * means the file has been moved to the attachment file service.
     */
    private static final int ATT_TEMP = 0;
    /**
     * String form of ATT_TEMP, used in QFilter comparisons against the tempfile column.
     */
    private static final String ATT_TEMP_CHAR = "0";
    private static final int ATT_OFFICIAL = 1;
    /**
     * Characters that replaceSpeSymbol turns into underscores before a file name becomes part of a
     * storage path.
     */
    private static final String[] SPECIAL_SYMBOLS = new String[]{"%", "=", "+", "&"};
    /**
     * Fragment that marks a temp-cache download URL; every branch below that chooses between temp
     * cache and file service tests a URL for it.
     */
    private static final String CONFIG_KEY = "tempfile/download.do?configKey";
    private static final String ENABLE_PRE_VIEW = "enablePreView";
    private static final String ERR_MSG = "errMsg";
    private static final String ENTITY_BOS_ATTACH_OPLOG = "bos_attachment_oplog";
    private static Log log = LogFactory.getLog(AttachmentFieldServiceHelper.class);
    private static final String BOS_SVC_METADATA = "bos-svc-metadata";

    /**
     * 保存附件
     *
     * @param formId
     * @param pageId
     * @param attachments
     * @return List<DynamicObject>
     */
    @ScriptDeprecated
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        // Typed collection for only the records that must be written; allAttObjs separately
        // gathers every record returned to the caller.
        DynamicObjectType entityType = (DynamicObjectType) (ORM.create()).getDataEntityType(ATT_ENTITYID);
        DynamicObjectCollection attObjs = new DynamicObjectCollection(entityType, null);
        List<DynamicObject> allAttObjs = new ArrayList<>(attachments.size());
        // Keyed by uid. If two maps share a uid, the later one wins. updateExistAttachments
        // removes matched uids, so whatever is left after it is created as new.
        Map<Object, Map<String, Object>> uidAttachs = Maps.newHashMapWithExpectedSize(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            uidAttachs.put(attachment.get(ATT_UID), attachment);
        }
        // Returns existing records keyed by primary key. An empty or null result skips the update
        // and sorting step entirely.
        Map<Object, DynamicObject> dyColl = BusinessDataServiceHelper.loadFromCache(ATT_ENTITYID, new QFilter[]{new QFilter(ATT_UID, "in", uidAttachs.keySet())});
        if (dyColl != null && dyColl.size() > 0) {

            // 按拖拽顺序排序，未传顺序时默认为-1
            Map<Object, Integer> nameToDragSeqMap = attachments.stream()
                    .filter(item -> item.get(ATT_NAME) != null)
                    .collect(Collectors.toMap(item -> item.get(ATT_NAME).toString(), item -> (Integer) Optional.ofNullable(item.get(DRAGSEQ)).orElse(-1), (v1, v2) -> v1));

            List<DynamicObject> dyList = new ArrayList<>(dyColl.values());
            // Orders existing records by drag sequence, for example seq 2 and seq 0 give the seq-0
            // record first. If either name has no entry, the comparator returns 0 and List.sort,
            // which is stable, leaves that pair in load order.
            dyList.sort((o1, o2) -> {
                if (nameToDragSeqMap.get(o1.getString(ATT_NAME)) != null && nameToDragSeqMap.get(o2.getString(ATT_NAME)) != null) {
                    return (nameToDragSeqMap.get(o1.getString(ATT_NAME)) - nameToDragSeqMap.get(o2.getString(ATT_NAME)));
                }
                return 0;
            });

            // Must run before createNewAttachments, because it removes each matched uid from
            // uidAttachs and so stops a second record from being created.
            updateExistAttachments(dyList, uidAttachs, attObjs, allAttObjs);
        }

        // Sized by the uids left after matching; createNewAttachments fills it with one entry per
        // created record.
        List<AttachmentInfo> triggerAfterDoOperationAttachs = new ArrayList<>(uidAttachs.size());
        if (!uidAttachs.isEmpty()) {
            createNewAttachments(uidAttachs, attObjs, allAttObjs, triggerAfterDoOperationAttachs, pageId);
        }
        // The primary key tells the two groups apart: a Long 0 marks an unsaved record that goes
        // through save, and a nonzero key means an existing record that goes through update. Ids
        // are read back from attObjs after this, so the save must come first.
        SaveServiceHelper.save(attObjs.stream().filter(item -> item.getPkValue() instanceof Long && (Long) (item.getPkValue()) == 0).toArray(DynamicObject[]::new));
        SaveServiceHelper.update(attObjs.stream().filter(item -> item.getPkValue() instanceof Long && (Long) (item.getPkValue()) != 0).toArray(DynamicObject[]::new));

        if (!triggerAfterDoOperationAttachs.isEmpty()) {
            // Pairs the i-th AttachmentInfo with the i-th new record of attObjs; the updated
            // records come first there, so the index is offset by their number.
            for (int i = 0; i < triggerAfterDoOperationAttachs.size(); i++) {
                triggerAfterDoOperationAttachs.get(i).setAttPkId(attObjs.get(attObjs.size() - triggerAfterDoOperationAttachs.size() + i).getLong(ATT_ID));
            }
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService("IAttachmentManagerService");
            // Notifies the attachment manager once, with the whole batch, that an Upload operation
            // happened.
            managerService.afterDoOperation(triggerAfterDoOperationAttachs, AttachmentOpType.Upload);
        }

        // Contains every matched existing record, changed or not, followed by the new ones, in the
        // order they were added.
        return allAttObjs;
    }

    /**
     * Builds one new bd_attachment record for each uid still in uidAttachs. Each record goes into
     * both the write list and the result list, and a matching AttachmentInfo goes into
     * triggerAfterDoOperationAttachs in the same order. All records of one call share the same
     * default timestamp.
     */
    private static void createNewAttachments(Map<Object, Map<String, Object>> uidAttachs, DynamicObjectCollection attObjs, List<DynamicObject> allAttObjs, List<AttachmentInfo> triggerAfterDoOperationAttachs, String pageId) {
        Date now = new Date();

        for (Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attachment = entry.getValue();
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject(ATT_ENTITYID);
            String fileName = (String) attachment.get(ATT_NAME);
            // The type is the text after the last dot, for example "a.final.pdf" gives "pdf". A
            // name without a dot gives the whole name, because lastIndexOf returns -1 and
            // substring then starts at 0.
            String type = (fileName != null) ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
            // A null size becomes 0. Any other value is parsed from its toString, and non-numeric
            // text throws NumberFormatException.
            long size = (attachment.get(ATT_SIZE) == null) ? 0 : Long.parseLong(attachment.get(ATT_SIZE).toString());
            attObj.set(ATT_NAME, fileName);
            attObj.set(ATT_SIZE, size);
            attObj.set(ATT_UID, attachment.get(ATT_UID));
            attObj.set(ATT_URL, attachment.get(ATT_URL));
            attObj.set(ATT_TYPE, type);
            attObj.set(ATT_DECRIPTION, attachment.get(ATT_DECRIPTION));
            attObj.set(FILESOURCE, attachment.get(FILESOURCE));

            attObj.set(DRAGSEQ, attachment.get(DRAGSEQ));

            // Sort is set only when supplied, so otherwise the entity default stays.
            Object attSortObj = attachment.get(ATT_SORT);
            if (attSortObj != null) {
                attObj.set(ATT_SORT, attSortObj);
            }

            // A URL that is not a String, or one that holds the temp config key, keeps the record
            // temporary (0), which makes it a candidate for saveTempAttachments. Any other string
            // URL counts as official (1).
            if (!(attachment.get(ATT_URL) instanceof String)
                    || String.valueOf(attachment.get(ATT_URL)).contains(CONFIG_KEY)) {// 临时文件地址，保持临时状态
                attObj.set(ATT_TEMPFILE, ATT_TEMP);
            } else {// 上传到了文件服务器，非临时状态
                attObj.set(ATT_TEMPFILE, ATT_OFFICIAL);
            }

            attObj.set(BILL_PAGEID, pageId);
            // Number is a short uuid, a dash and the attKey, for example "X1y2-attachmentpanel".
            // saveTempAttachments later takes the attKey back from the text after the first dash.
            attObj.set(BILL_NUMBER, Uuid8.generateShortUuid() + "-" + attachment.get("attKey"));

            setAttStatus(attObj, attachment);

            // Creation time defaults to now. A supplied uploadTime replaces it, and it must be a
            // Long because the cast to long unboxes it; any other type throws ClassCastException.
            attObj.set(ATT_CREATETIME, now.getTime());
            if (attachment.containsKey("uploadTime")) {
                attObj.set(ATT_CREATETIME, new Date((long) attachment.get("uploadTime")));
            }

            // Modify time follows the same rule as creation time: now when absent, otherwise a
            // Long epoch-millisecond value.
            Object modifyTime = attachment.get(ATT_MODIFYTIME);
            if (modifyTime == null) {
                attObj.set(ATT_MODIFYTIME, now.getTime());
            } else {
                attObj.set(ATT_MODIFYTIME, new Date((long) modifyTime));
            }
            attObj.set(ATT_CREATOR, RequestContext.get().getUserId());

            // When adding fails, the catch logs the entity types of the record and the collection,
            // to show a type mismatch, and then rethrows, so no partial batch is saved.
            try {
                attObjs.add(attObj);
                allAttObjs.add(attObj);
            } catch (Exception e) {
                log.error("attobj ***** attObj.getDataEntityType() is null ? *** " + (attObj.getDataEntityType() == null));
                log.error("attobj ***** type is *** " + attObj.getDataEntityType().getDisplayName());
                log.error("attObjs ***** type is *** " + attObjs.getDynamicObjectType().getDisplayName());
                log.error("attobj ***** type is *** " + attObj.getDataEntityType().getExtendName());
                log.error("attObjs ***** type is *** " + attObjs.getDynamicObjectType().getExtendName());

                throw e;
            }

            // The attachment primary key is still 0 at this point; saveAttachments fills it in
            // after the save.
            AttachmentInfo attachmentInfo = attFileldObjToAttachmentInfo(attObj);
            attachmentInfo.setEntityNum((String) attachment.get("entityNum"));
            attachmentInfo.setBillPkId((String) attachment.get("billPkId"));
            attachmentInfo.setAttKey((String) attachment.get("attKey"));
            attachmentInfo.setClient((String) attachment.get("client"));
            attachmentInfo.setBillno((String) attachment.get("billno"));
            triggerAfterDoOperationAttachs.add(attachmentInfo);
        }
    }

    /**
     * For each loaded record, takes its front-end map out of uidAttachs. Records with no map are
     * skipped. Status, url and sort are rewritten and the record queued for update only when the
     * front-end status word differs from the stored code read back as a word. Every matched record
     * is returned in allAttObjs. The front-end status must not be null, because toString would
     * throw NullPointerException.
     */
    private static void updateExistAttachments(Collection<DynamicObject> dyColl, Map<Object, Map<String, Object>> uidAttachs, DynamicObjectCollection attObjs, List<DynamicObject> allAttObjs) {

        for (DynamicObject att : dyColl) {
            Map<String, Object> attachment = uidAttachs.remove(att.get(ATT_UID));
            if (attachment == null) {
                continue;
            }
            if (!StringUtils.equals(attachment.get(ATT_STATUS).toString(), getAttStatus(att.get(ATT_STATUS).toString()))) {
                setAttStatus(att, attachment);
                att.set(ATT_URL, attachment.get(ATT_URL));

                Object attSortObj = attachment.get(ATT_SORT);
                if (attSortObj != null) {
                    att.set(ATT_SORT, attSortObj);
                }
                try {
                    attObjs.add(att);
                } catch (Exception e) {
                    throw e;
                }
            }
            allAttObjs.add(att);
        }
    }

    /**
     * Turns a stored record into an AttachmentInfo for the manager service. The preview URL is the
     * download URL with "download.do" replaced by "preview.do", so the record's url must not be
     * null. The creator is the current user and the modify time is now, not the values stored on
     * the record.
     */
    private static AttachmentInfo attFileldObjToAttachmentInfo(DynamicObject attObj) {
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        Date today = new Date();
        attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
        attachmentInfo.setExt(attObj.getString(ATT_TYPE));
        attachmentInfo.setFileName(attObj.getString(ATT_NAME));
        attachmentInfo.setFileSize(attObj.getLong(ATT_SIZE));
        attachmentInfo.setDownloadUrl(attObj.getString(ATT_URL));
        attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
        attachmentInfo.setMark(attObj.getString(ATT_DECRIPTION));
        attachmentInfo.setCreateTime(attObj.getDate(ATT_CREATETIME));
        attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
        attachmentInfo.setModifyTime(today);
        return attachmentInfo;
    }

    /**
     * 从前端传来的参数保存临时文件夹中的附件，并删除临时文件夹
     *
     * @param attachmentFieldString
     */
    @ScriptDeprecated
    public static void saveTempAttachments(String attachmentFieldString) {
        // The defaults cover a failed JSON parse, for example when a bare page id is passed.
        // pageId then stays the raw argument, pkId is "0", billNo is empty and formId and appId
        // are "0", and the exception is only logged.
        String pageId = attachmentFieldString;
        String pkId = "0";
        String billNo = "";
        String formId = "0";
        String appId = "0";
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> attachmentField = (Map<String, Object>) SerializationUtils.fromJsonString(attachmentFieldString, Map.class);
            // PkId wins over BillEntryPkId. When both are absent, "0" is used. BillNo, formId and
            // appId come through String.valueOf, so a missing value becomes the text "null".
            Object pkIdObj = attachmentField.get("PkId");
            if (pkIdObj == null) {
                pkIdObj = attachmentField.get("BillEntryPkId");
            }
            pkId = (pkIdObj == null) ? "0" : pkIdObj.toString();
            pageId = attachmentField.get("PageId").toString();
            billNo = String.valueOf(attachmentField.get("BillNo"));
            formId = String.valueOf(attachmentField.get("formId"));
            appId = String.valueOf(attachmentField.get("appId"));

        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        // Selects only temporary, successfully uploaded records of this page; temp records that
        // failed or are still uploading are not touched.
        QFilter[] filters = new QFilter[]{new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR),
                new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)};

        String selectFields = ATT_ID + "," + BILL_NUMBER + "," + ATT_NAME + "," + ATT_TEMPFILE + "," + ATT_URL + "," + BILL_PAGEID + "," + ATT_SIZE + "," + ATT_TYPE + "," + ATT_DECRIPTION + "," + ATT_CREATETIME;
        DynamicObject[] att = BusinessDataServiceHelper.load(ATT_ENTITYID, selectFields, filters);
        //中型图片压缩大小
        long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        Map<Object, DynamicObject> attPkMap = Maps.newHashMapWithExpectedSize(att.length);
        List<AttachmentInfo> infos = new ArrayList<>(10);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (int i = 0; i < att.length; i++) {
            String tempUrl = (String) att[i].get(ATT_URL);
            String name = String.valueOf(att[i].get(ATT_NAME));
            String number = String.valueOf(att[i].get(BILL_NUMBER));
            // Takes attKey back from the number built in createNewAttachments: "X1y2-panel" gives
            // "panel". A number without a dash gives "default".
            String attKey = "default";
            if (StringUtils.isNotEmpty(number)) {
                if (number.contains("-")) {
                    attKey = number.substring(number.indexOf("-") + 1);
                }
            }
            Object attPk = att[i].getPkValue();
            attPkMap.put(attPk, att[i]);
            // Only URLs still in the temp cache are moved. Other records in the query are saved
            // below unchanged.
            if (tempUrl.contains(CONFIG_KEY)) {
                // After the move the record points at the file-service path, becomes official, and
                // loses its page id, so later temp queries for this page no longer find it.
                String path = saveTempToFileService(new AttachmentFieldSaveDto(appId, formId, attKey, tempUrl, pkId, attPk, name));
                att[i].set(ATT_URL, path);
                att[i].set(ATT_TEMPFILE, ATT_OFFICIAL);
                att[i].set(BILL_PAGEID, "");

                String extName = (name != null) ? name.substring(name.lastIndexOf('.') + 1) : "";

                // 保存至附件列表只对图片压缩处理，其他类型文件不处理
                if ("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".contains(extName.toLowerCase())
                        && compressPicSize != 0
                        && Long.parseLong(att[i].get(ATT_SIZE).toString()) > compressPicSize * 1024) {
                    att[i].set(ATT_SIZE, fileService.getFileSize(path));
                }
            }
        }
        // Saves in a new transaction, so the moved records are committed separately from any
        // transaction the caller holds open.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(att);
        }
        // Upload operation-log rows (OPTYPE 1) for the attachments just loaded; they supply
        // attKey, the business object and the client for notification.
        QFilter[] qFilters = new QFilter[]{new QFilter("OPTYPE", "=", "1").and(new QFilter("ATTPKID", "in", attPkMap.keySet()))};

        Map<Object, DynamicObject> opLogObjCol = BusinessDataServiceHelper.loadFromCache("bos_attachment_oplog", qFilters);
        for (Map.Entry<Object, DynamicObject> entry : opLogObjCol.entrySet()) {
            DynamicObject opLogObj = entry.getValue();
            long attpkid = opLogObj.getLong("ATTPKID");
            // The long id is boxed to Long for the lookup, so it only matches when the loaded
            // primary keys are Long. Log rows with no matching record are skipped.
            if (attPkMap.get(attpkid) == null) {
                continue;
            }
            AttachmentInfo attachmentInfo = attFileldObjToAttachmentInfo(attPkMap.get(attpkid));
            attachmentInfo.setAttPkId(opLogObj.getLong("ATTPKID"));
            attachmentInfo.setAttKey(opLogObj.getString("ATTKEY"));
            DynamicObject bizobj = opLogObj.getDynamicObject("BIZOBJ");
            // Uses the business object's number as the entity number; without a business object or
            // a number, it is left empty.
            if (bizobj != null && bizobj.getString("NUMBER") != null) {
                attachmentInfo.setEntityNum(bizobj.getString("NUMBER"));
            } else {
                attachmentInfo.setEntityNum("");
            }

            attachmentInfo.setBillPkId(pkId);

            attachmentInfo.setClient(opLogObj.getString("CLIENTTYPE"));
            attachmentInfo.setBillno(billNo);
            infos.add(attachmentInfo);
        }
        // Sends a Save notification only when at least one log row matched a moved record.
        if (!infos.isEmpty()) {
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService("IAttachmentManagerService");
            managerService.afterDoOperation(infos, AttachmentOpType.Save);
        }
    }

    /**
     * 保存附件至附件中心
     *
     * @param attachmentFieldSaveDto 保存请求
     */
    public static String saveTempToFileService(AttachmentFieldSaveDto attachmentFieldSaveDto) {
        // A null path makes saveTemp2FileService build the storage path from the DTO through
        // generateAttachmentFieldPath.
        return saveTemp2FileService(attachmentFieldSaveDto, null);
    }

    /***
     * 复制添加附件后自定义文件存放路径
     * @param tempUrl 附件临时路径
     * @param attPk 附件PK
     * @param fileName 文件名称
     * @return
     */
    @ScriptDeprecated
    @Deprecated
    public static String saveTempToFileService(String tempUrl, Object attPk, String fileName) {
        // Builds the path from tenant, account, attachment pk and a random 32-character folder,
        // followed by the file name after replaceSpeSymbol. For example, "a+b.txt" ends the path
        // in "<uuid>/a_b.txt". The DTO carries no appId, formId or attKey, so those labels are
        // null.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, attPk, uuid + "/" + replaceSpeSymbol(fileName));
        AttachmentFieldSaveDto attachmentFieldSaveDto = new AttachmentFieldSaveDto(null, null, null, tempUrl, null, attPk, fileName);
        return saveTemp2FileService(attachmentFieldSaveDto, path);
    }

    /**
     * 保存临时附件
     *
     * @param attachmentFieldSaveDto
     * @param path
     * @return
     */
    private static String saveTemp2FileService(AttachmentFieldSaveDto attachmentFieldSaveDto, String path) {
        // Labels attached to the observe record for this save. The try-with-resources below closes
        // the record on every return and on a throw.
        Map<String, String> labels = new HashMap<>();
        labels.put("appId", attachmentFieldSaveDto.getAppId());
        labels.put("formId", attachmentFieldSaveDto.getFormId());
        labels.put("attKey", attachmentFieldSaveDto.getAttKey());
        try (ObserveRecord record = ObserveReporter.startRecord("bos", "attachment_field", "b4b_bos_att_save", new Date(), labels)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String tempUrl = attachmentFieldSaveDto.getTempUrl();
            String fileName = attachmentFieldSaveDto.getFileName();
            //模拟test case
            Map<String, String> params = AttachmentServiceHelper.parseUrl(tempUrl);
            if (MapUtils.isNotEmpty(params) && StringUtils.equals(params.get("configKey"), "tempfile.mock")) {
                return AttachmentPersistenceUtil.dealMockUrl(service, params.get("id"));
            }

            if (StringUtils.isEmpty(path)) {
                path = AttachmentPersistenceUtil.generateAttachmentFieldPath(attachmentFieldSaveDto);
            }
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The cast assumes the common temp cache also implements TempFileCacheDownloadable; if
            // it does not, it throws ClassCastException.
            TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) tempFileCache;
            // Marks the upload as coming from an attachment field, asks for a digest, creates a
            // new file instead of reusing an existing path, and flags it as verified.
            FileItemExt fileItem = new FileItemExt(fileName, path, null);
            fileItem.setSource(FileSource.ATTACHMENT_FIELD);
            fileItem.setComputeDigest(true);
            fileItem.setCreateNewFileWhenExists(true);
            fileItem.setVerified(true);
            // If the cache cannot hand the temp file straight to data storage, the content is
            // downloaded and uploaded as a stream. A download failure becomes KDException
            // GET_TEMP_FILE_ERROR, and the original cause is only logged.
            if (!tempFileCache.supportTempToData(tempUrl)) {
                InputStream inputStream;
                try {
                    TempFileCacheDownloadable.Content content = downloadable.download(params);
                    inputStream = content.getInputStream();
                } catch (Exception e) {
                    log.error(e);
                    throw new KDException(new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。", "AttachmentServiceHelper_0", BOS_SVC_METADATA, new Object[0])));
                }
                fileItem.setInputStream(inputStream);
                String url = service.upload(fileItem);
                // 删除临时文件
                tempFileCache.remove(tempUrl);
                return url;
            }
            // Otherwise the file service moves the temp file itself. Only one item is sent, so the
            // first result holds the stored path.
            fileItem.setTempFileUrl(tempUrl);
            List<FileItem> fileItemList = new ArrayList<>(1);
            fileItemList.add(fileItem);

            List<TempTransResult> tempTransResults = service.moveTempFile(fileItemList);
            return tempTransResults.get(0).getPath();
        }
    }


    /**
     * 删除附件
     *
     * @param formId
     * @param tableName
     * @param attachments
     */
    @ScriptDeprecated
    public static void removeAttachments(String formId, String tableName, Map<String, Object> attachments) {
        // Finds the record by uid and returns quietly if there is none. A blank tableName also
        // returns before anything is deleted, so the record then stays.
        QFilter[] filters = new QFilter[]{new QFilter(ATT_UID, "=", attachments.get(ATT_UID))};
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, filters);
        if (null == obj) {
            return;
        }
        final Object attPkId = obj.getPkValue();
        Object billPkId = attachments.get("billPkId");
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        // Relation rows for this attachment and bill are read and deleted on the calling thread.
        // The list of removed rows is captured for the recovery info built in the task.
        final List<AttachmentPropTableData> tableDataList = removeRelateTableByAttIdAndBillPkId(formId, tableName, attPkId, billPkId);

        // Everything below runs later on the pool, and its exceptions do not reach the caller. The
        // record is deleted only when checkRefByPath reports no reference. Temp files are dropped
        // from the cache, and official files lose their mapping record.
        SvcThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
                String path = obj.getString(ATT_URL);
                boolean isRef = AttachmentServiceHelper.checkRefByPath(path);
                if (!isRef) {
                    DeleteServiceHelper.delete(entityType, new Object[]{attPkId});
                    // 临时附件移除缓存，非临时附件删除映射关系
                    if (path.contains(CONFIG_KEY)) {
                        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(path);
                    } else {
                        BillFileMappingWriter.removeMappingRecord(path, "attach");
                    }
                    // 移除的时候，删除元之家预览文件
                    removeYzjPreviewFile(path);
                }
                // Official files are always handed to the file service delete with the isRef flag
                // and recovery info built from the removed relation rows. Temp files skip this
                // step.
                if (!path.contains(CONFIG_KEY)) {
                    AttachmentPropDeleteInfo deleteInfo = AttachmentRecoveryUtils.buildAttachmentPropDeleteInfo(obj, tableDataList,
                            AttachmentRemoveSource.HEAD, formId, billPkId);
                    deleteInfo.setTableName(tableName);
                    FileDeleteItemExt fileDeleteItemExt = new FileDeleteItemExt(path, deleteInfo, isRef);
                    FileServiceFactory.getAttachmentFileService().delete(fileDeleteItemExt);
                }

            }
        }, SvcTaskType.ATTACHMENT_COMMON_TASK);


    }

    /**
     * 当预览参数选元之家选项删除预览文件
     *
     * @param path
     */
    private static void removeYzjPreviewFile(String path) {
        // 临时文件不存在预览文件
        if (path == null || path.contains(CONFIG_KEY)) {
            // Temp URLs and null paths return early, because temp files never have preview copies.
            return;
        }
        // 1 为元之家预览
        if ("1".equals(ParamUtil.getPreviewType())) {
            try {
                FileServiceFactory.getAttachmentFileService().deletePreviewWps(path, ParamUtil.getYzjParam());
            } catch (Exception e) {
                log.error("移除元之家预览文件失败,meg:" + e.getMessage());
            }
        }
    }

    /**
     * 通过attPkIds删除附件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     */
    @Deprecated
    @SdkDeprecated
    @ScriptDeprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds) {
        // Chains to the overload with a null entry id, which ends in removeEntryAtt with a blank
        // id and so deletes every relation row of each attachment.
        removeAttachmentsByAttPkIds(entityNum, tableName, attPkIds, null);
    }

    /**
     * 通过attPkIds删除附件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     * @param entryPkId
     */
    @Deprecated
    @ScriptDeprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds, Object entryPkId) {
        removeAttachmentsByAttPkIds(entityNum, tableName, attPkIds, entryPkId, false);
    }

    /**
     * 通过attPkIds删除附件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     * @param entryPkId
     */
    @Deprecated
    @ScriptDeprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds, Object entryPkId, boolean isHead) {
        // Wraps the single entry id into a one-element array. isHead picks HEAD or ENTRY;
        // SUB_ENTRY is reachable only through batchRemoveAtt.
        Object[] entryPkIds = new Object[]{entryPkId};
        if (isHead) {
            asynRemove(entityNum, tableName, attPkIds, entryPkIds, AttachmentRemoveSource.HEAD, false);
            return;
        }
        asynRemove(entityNum, tableName, attPkIds, entryPkIds, AttachmentRemoveSource.ENTRY, false);
    }

    /**
     * 通过attPkIds和fid删除附件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     * @param fid
     */
    @Deprecated
    @ScriptDeprecated
    public static void removeAttachmentsByAttPkIdsAndFId(String entityNum, String tableName, Object[] attPkIds, Object fid, boolean isHead) {
        // Same dispatch as removeAttachmentsByAttPkIds, but the single id is a bill id when isHead
        // is true.
        Object[] fids = new Object[]{fid};
        if (isHead) {
            asynRemove(entityNum, tableName, attPkIds, fids, AttachmentRemoveSource.HEAD, false);
            return;
        }
        asynRemove(entityNum, tableName, attPkIds, fids, AttachmentRemoveSource.ENTRY, false);
    }

    @ScriptDeprecated
    public static void batchRemoveAtt(String entityNum, String tableName, Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        // With isFormList, every id in targetIds is used for the relation-table delete; otherwise
        // only targetIds[0] is. targetIds must not be empty, because doRemove reads its first
        // element.
        asynRemove(entityNum, tableName, attPkIds, targetIds, removeSource, isFormList);
    }

    /**
     * @param formId
     * @param tableName
     * @param attPkIds
     * @param targetIds
     * @param removeSource
     */
    private static void asynRemove(String formId, String tableName, Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        // 如果字段存在问题，直接返回
        if (StringUtils.isEmpty(tableName)) {
            // An empty table name means nothing is removed at all, neither relation rows nor
            // attachment records.
            return;
        }
        // Returns at once; the removal runs on the ATTACHMENT_COMMON_TASK pool, so callers cannot
        // observe when it finishes or whether it fails.
        SvcThreadPools.execute(() -> doRemove(formId, tableName, attPkIds, targetIds, removeSource, isFormList), SvcTaskType.ATTACHMENT_COMMON_TASK);
    }

    /**
     * For each attachment, first deletes its relation rows according to removeSource, then decides
     * from checkRefByPath whether the record itself can be deleted. Unreferenced records are
     * deleted together in one call, and after that each file is cleaned up. A source other than
     * HEAD, ENTRY or SUB_ENTRY leaves tableDataList empty and deletes no relation rows.
     */
    private static void doRemove(String formId, String tableName, Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
        List<Object> deleteIds = new ArrayList<>(16);
        DynamicObject[] deleteAttList = BusinessDataServiceHelper.load(attPkIds, entityType);
        List<FileDeleteItemExt> deleteItemExts = new ArrayList<>(16);
        for (DynamicObject att : deleteAttList) {

            List<AttachmentPropTableData> tableDataList = new ArrayList<>();
            if (removeSource == AttachmentRemoveSource.HEAD) {
                tableDataList = removeHeadAtt(formId, tableName, att, targetIds, isFormList);
            }

            if (removeSource == AttachmentRemoveSource.ENTRY) {
                tableDataList = removeEntryAtt(formId, tableName, att, targetIds, isFormList);
            }

            if (removeSource == AttachmentRemoveSource.SUB_ENTRY) {
                tableDataList = removeSubEntryAtt(formId, tableName, att, targetIds, isFormList);
            }


            String path = att.getString(ATT_URL);
            boolean isRef = AttachmentServiceHelper.checkRefByPath(path);
            if (!isRef) {
                deleteIds.add(att.getPkValue());
            }

            AttachmentPropDeleteInfo deleteInfo = AttachmentRecoveryUtils.buildAttachmentPropDeleteInfo(att,
                    tableDataList, removeSource, formId, targetIds[0]);
            deleteInfo.setTableName(tableName);
            deleteItemExts.add(new FileDeleteItemExt(path, deleteInfo, isRef));
        }

        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(entityType, deleteIds.toArray());
        }

        for (FileDeleteItemExt deleteItemExt : deleteItemExts) {
            AttachmentDeleteInfo deleteInfo = deleteItemExt.getAttachmentDeleteInfo();
            String path = deleteInfo.getPath();
            // Temp files only leave the cache. Official files lose their mapping record and go to
            // the file service delete, which receives the isRef flag set above.
            if (path.contains(CONFIG_KEY)) {
                CacheFactory.getCommonCacheFactory().getTempFileCache().remove(path);
            } else {
                BillFileMappingWriter.removeMappingRecord(path, "attach");
                FileServiceFactory.getAttachmentFileService().delete(deleteItemExt);
            }
            // 移除的时候，删除元之家预览文件
            removeYzjPreviewFile(path);
        }

    }

    /**
     * A blank bill id deletes every relation row of the attachment, with FID as the bill key
     * column. With isFormList, every row of the listed bills is deleted whatever the attachment,
     * so repeating it for each attachment finds nothing the second time. Otherwise only the row
     * matching both ids is deleted.
     */
    private static List<AttachmentPropTableData> removeHeadAtt(String formId, String tableName, DynamicObject att, Object[] fid, boolean isFormList) {
        if (StringUtils.isBlank(fid[0])) {
            return removeRelateTable(formId, tableName, att.getString(ATT_ID), "FID");
        }
        if (isFormList) {
            return removeRelateTableByBillPkId(formId, tableName, fid);
        }
        return removeRelateTableByAttIdAndBillPkId(formId, tableName, att.getString(ATT_ID), fid[0]);
    }

    /**
     * Same three cases as removeHeadAtt, keyed on FENTRYID or the entry id column.
     */
    private static List<AttachmentPropTableData> removeEntryAtt(String formId, String tableName, DynamicObject att, Object[] entryPkId, boolean isFormList) {
        if (StringUtils.isBlank(entryPkId[0])) {
            return removeRelateTable(formId, tableName, att.getString(ATT_ID), "FENTRYID");
        }
        if (isFormList) {
            return removeRelateTableByEntryId(formId, tableName, entryPkId);
        }
        return removeRelateTableByAttIdAndEntryId(formId, tableName, att.getString(ATT_ID), entryPkId[0]);
    }

    /**
     * Same three cases as removeHeadAtt, keyed on FDETAILID for sub-entry rows.
     */
    private static List<AttachmentPropTableData> removeSubEntryAtt(String formId, String tableName, DynamicObject att, Object[] detailIds, boolean isFormList) {
        if (StringUtils.isBlank(detailIds[0])) {
            return removeRelateTable(formId, tableName, att.getString(ATT_ID), "FDETAILID");
        }
        if (isFormList) {
            return removeRelateTableByDetailIds(formId, tableName, detailIds);
        }
        return removeRelateTableByAttIdAndDetailId(formId, tableName, att.getString(ATT_ID), detailIds[0]);
    }

    private static List<AttachmentPropTableData> removeRelateTableByBillPkId(String formId, String tableName, Object[] billPkIds) {
        String deleteSql = "DELETE FROM " + tableName + " WHERE FId = ?";
        // The single "?" inside IN (?) is widened by doExecuteBatch to one placeholder for each
        // id.
        String querySql = "SELECT FPKID,FID,FBASEDATAID FROM " + tableName + " WHERE FId in (?)";


        return doExecuteBatch(deleteSql, querySql, formId, tableName, billPkIds, ":FId");
    }

    private static List<AttachmentPropTableData> removeRelateTableByEntryId(String formId, String tableName, Object[] entryPkIds) {
        String deleteSql = "DELETE FROM " + tableName + " WHERE FEntryId = ?";
        String querySql = "SELECT FPKID,FENTRYID,FBASEDATAID FROM " + tableName + " WHERE FEntryId in (?)";

        return doExecuteBatch(deleteSql, querySql, formId, tableName, entryPkIds, ":FEntryId");
    }

    private static List<AttachmentPropTableData> removeRelateTableByDetailIds(String formId, String tableName, Object[] fDetailIds) {
        String deleteSql = "DELETE FROM " + tableName + " WHERE FDetailId = ?";
        String querySql = "SELECT FPKID,FDETAILID,FBASEDATAID FROM " + tableName + " WHERE FDetailId in (?)";
        return doExecuteBatch(deleteSql, querySql, formId, tableName, fDetailIds, ":FDetailId");
    }

    /**
     * Runs on the DB route of formId's entity. First it reads the rows about to be removed, so the
     * caller gets their pk, key column as a string and attachment id. Then it deletes them with
     * one batched statement per id. deleteField names both the query and delete parameters.
     */
    private static List<AttachmentPropTableData> doExecuteBatch(String deleteSql, String querySql, String formId, String tableName, Object[] ids, String deleteField) {
        List<AttachmentPropTableData> tableDataList = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
        // 查询要删除的数据，每个id对应一个参数占位符
        SqlParameter[] queryParams = new SqlParameter[ids.length];
        String[] placeholders = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            queryParams[i] = new SqlParameter(deleteField, Types.BIGINT, ids[i]);
            placeholders[i] = "?";
        }
        // With three ids, "WHERE FId in (?)" becomes "WHERE FId in (?,?,?)", matching the three
        // queryParams in order.
        querySql = querySql.replace("?", String.join(",", placeholders));
        DB.query(dBRoute, querySql, queryParams, rs -> {
            while (rs.next()) {
                AttachmentPropTableData tableData = new AttachmentPropTableData();
                tableData.setId(rs.getLong(1));
                tableData.setBillPkId(rs.getString(2));
                tableData.setAttachmentId(rs.getLong(3));
                tableDataList.add(tableData);
            }
            return null;
        });

        List<Object[]> list = new ArrayList<>(ids.length);
        for (Object id : ids) {
            SqlParameter[] params = new SqlParameter[1];
            params[0] = new SqlParameter(deleteField, Types.BIGINT, id);
            list.add(params);
        }
        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE " + deleteField + " = " + list);
        DB.executeBatch(dBRoute, deleteSql, list);
        return tableDataList;
    }

    /**
     * 删除同页面id所有临时附件，慎用
     *
     * @param pageId
     */
    @ScriptDeprecated
    public static void removeTempAttachments(String pageId) {
        // Deletes every temporary record of the page, whatever its status. Cache entries and files
        // are not touched here.
        QFilter[] filters = new QFilter[]{new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR)};
        DeleteServiceHelper.delete(ATT_ENTITYID, filters);
    }

    /**
     * 转换Att状态至数据库
     *
     * @param att
     * @param attachment
     */
    private static void setAttStatus(DynamicObject att, Map<String, Object> attachment) {
        // Any status word other than success, uploading or error, including canceled, is stored as
        // "D". A null status throws NullPointerException at toString.
        if (ATT_SUCCESS.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_SUCCESS_STATUS);
        } else if (ATT_UPLOADING.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_UPLOADING_STATUS);
        } else if (ATT_ERROR.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_ERROR_STATUS);
        } else {
            att.set(ATT_STATUS, ATT_CANCEL_STATUS);
        }
    }

    /**
     * 转换数据库状态成前台字符串
     *
     * @param attDbStatus
     */
    private static String getAttStatus(String attDbStatus) {
        // Inverse of setAttStatus; every unknown code reads as canceled. Because of that, an
        // unknown front-end word, for example "done", is stored as "D", read back as "canceled",
        // and is seen as changed on every save.
        if (attDbStatus.equals(ATT_SUCCESS_STATUS)) {
            return ATT_SUCCESS;
        } else if (attDbStatus.equals(ATT_UPLOADING_STATUS)) {
            return ATT_UPLOADING;
        } else if (attDbStatus.equals(ATT_ERROR_STATUS)) {
            return ATT_ERROR;
        } else {
            return ATT_CANCEL;
        }
    }

    /**
     * 根据attPkId删除对应单据附件表
     *
     * @param formId
     * @param tableName
     * @param attPkId
     */
    private static List<AttachmentPropTableData> removeRelateTableByAttIdAndBillPkId(String formId, String tableName, Object attPkId, Object billPkId) {
        // The bill key column is the alias of the primary key of the form's main table. The same
        // two parameters serve both the query and the delete.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String primaryKey = type.getPrimaryKey().getAlias();

        String deleteSql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND " + primaryKey + " = ?";

        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":" + primaryKey, Types.BIGINT, billPkId);

        String querySql = "SELECT FPKID," + primaryKey + ",FBASEDATAID FROM " + tableName + " WHERE FBasedataId = ? AND " + primaryKey + " = ?";

        return executeSql(formId, deleteSql, querySql, params);
    }

    /**
     * Matches on the attachment id only. billKeyName is selected as the second column, so it lands
     * in AttachmentPropTableData as the bill pk.
     */
    private static List<AttachmentPropTableData> removeRelateTable(String formId, String tableName, Object pkId, String billKeyName) {
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, pkId);

        String deleteSql = "DELETE FROM " + tableName + " WHERE FBasedataId = ?";

        String querySql = "SELECT FPKID," + billKeyName + ",FBASEDATAID FROM " + tableName + " WHERE FBasedataId = ?";

        return executeSql(formId, deleteSql, querySql, params);
    }

    /**
     * 根据attPkId删除对应单据附件表
     *
     * @param formId
     * @param tableName
     * @param attPkId
     */
    private static List<AttachmentPropTableData> removeRelateTableByAttIdAndEntryId(String formId, String tableName, Object attPkId, Object entryPkId) {
        // Deletes the single relation row that links this attachment to one entry row.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":FEntryId", Types.BIGINT, entryPkId);

        String deleteSql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND FEntryId = ?";
        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0] + " AND FEntryId =" + params[1]);

        // 删除前查询对应附件表数据
        String querySql = "SELECT FPKID,FENTRYID,FBASEDATAID FROM " + tableName + " WHERE FBasedataId = ? AND FEntryId = ?";

        return executeSql(formId, deleteSql, querySql, params);
    }

    /**
     * 根据attPkId删除对应子单据附件表
     *
     * @param formId
     * @param tableName
     * @param attPkId
     */
    private static List<AttachmentPropTableData> removeRelateTableByAttIdAndDetailId(String formId, String tableName, Object attPkId, Object fDetailId) {

        // Deletes the single relation row that links this attachment to one sub-entry detail row.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":FDetailId", Types.BIGINT, fDetailId);

        String deleteSql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND FDetailId = ?";
        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0] + " AND FDetailId =" + params[1]);

        String querySql = "SELECT FPKID,FDETAILID,FBASEDATAID FROM " + tableName + " WHERE FBasedataId = ? AND FDetailId = ?";

        return executeSql(formId, deleteSql, querySql, params);
    }

    /**
     * Reads the matching rows before deleting them with the same parameters on the form's DB
     * route, so the returned list describes exactly what the delete removed, provided nothing
     * changes between the two statements.
     */
    private static List<AttachmentPropTableData> executeSql(String formId, String deleteSql, String querySql,
                                                            SqlParameter[] params) {
        List<AttachmentPropTableData> tableDataList = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DBRoute dBRoute = new DBRoute(type.getDBRouteKey());

        DB.query(dBRoute, querySql, params, rs -> {
            while (rs.next()) {
                AttachmentPropTableData tableData = new AttachmentPropTableData();
                tableData.setId(rs.getLong(1));
                tableData.setBillPkId(rs.getString(2));
                tableData.setAttachmentId(rs.getLong(3));
                tableDataList.add(tableData);
            }
            return null;
        });
        DB.execute(dBRoute, deleteSql, params);
        return tableDataList;
    }

    /**
     * 特殊字符替换
     *
     * @param str
     * @return
     */
    private static String replaceSpeSymbol(String str) {
        // Replaces each occurrence of %, =, + and & with an underscore, for example "a+b=c%.txt"
        // gives "a_b_c_.txt". A null name throws NullPointerException.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(SPECIAL_SYMBOLS[i])) {
                str = str.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }

    /**
     * 判断是否具有附件字段
     *
     * @param formId
     * @return
     */
    @ScriptDeprecated
    @Deprecated
    public static boolean checkIfHasAttProp(String formId) {
        // True as soon as any field of the form, including fields in entries, is an
        // AttachmentProp.
        Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(formId).getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
            if (propMap.getValue() instanceof AttachmentProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查页面中是否有已失效（缓存中不存在）的临时附件
     *
     * @param pageId
     */
    @ScriptDeprecated
    @Deprecated
    public static boolean checkIfTempAttTimeOut(String pageId) {
        // Same selection as saveTempAttachments. It reports true at the first temp URL the cache
        // no longer holds, meaning that file can no longer be moved on save.
        QFilter[] filters = new QFilter[]{new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR),
                new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)
        };
        String selectFields = ATT_ID + "," + ATT_URL + "," + ATT_TEMPFILE;

        DynamicObjectCollection att = QueryServiceHelper.query(ATT_ENTITYID, selectFields, filters);
        for (DynamicObject dynamicObject : att) {
            String tempUrl = dynamicObject.getString(ATT_URL);
            String filestatus = dynamicObject.getString(ATT_TEMPFILE);
            if (tempUrl.contains(CONFIG_KEY) && ATT_TEMP_CHAR.equals(filestatus)) {
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                if (!downLoad.exists(tempUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取页面中已失效（缓存中不存在）的临时附件
     *
     * @param pageId
     */
    @ScriptDeprecated
    @Deprecated
    public static List<DynamicObject> getTimeOutAttList(String pageId) {
        // Collects every temp record of the page whose cache entry is gone, not just the first
        // one.
        List<DynamicObject> timeOutAttList = new ArrayList<>(10);
        QFilter[] filters = new QFilter[]{new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR),
                new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)
        };

        String selectFields = ATT_ID + "," + ATT_URL + "," + ATT_TEMPFILE + "," + ATT_NAME;
        DynamicObject[] att = BusinessDataServiceHelper.load(ATT_ENTITYID, selectFields, filters);
        for (int i = 0; i < att.length; i++) {
            String tempUrl = (String) att[i].get(ATT_URL);
            String filestatus = att[i].getString(ATT_TEMPFILE);
            if (tempUrl.contains(CONFIG_KEY) && ATT_TEMP_CHAR.equals(filestatus)) {
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                if (!downLoad.exists(tempUrl)) {
                    // 当前语言下文件名为空时，取其他语言的文件名
                    ILocaleString fileName = (ILocaleString) att[i].get(ATT_NAME);
                    // If the name is blank in the current language, the first value of the locale
                    // map is copied into a new LocaleString under the current language. Which
                    // value counts as first depends on the map's iteration order.
                    if (fileName != null && StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
                        ILocaleString newString = new LocaleString();
                        Iterator<String> iterator = fileName.values().iterator();
                        if (iterator.hasNext()) {
                            newString.put(Lang.get().toString(), iterator.next());
                            att[i].set(ATT_NAME, newString);

                        }
                    }

                    timeOutAttList.add(att[i]);
                }
            }
        }
        return timeOutAttList;
    }

    /**
     * 通过UID获取附件
     */
    @ScriptDeprecated
    @Deprecated
    public static DynamicObject getAttCreatorByUID(String uid) {
        // Returns the whole record from cache, or whatever loadSingleFromCache gives when no uid
        // matches.
        QFilter[] filters = new QFilter[]{new QFilter(ATT_UID, "=", uid)};
        return BusinessDataServiceHelper.loadSingleFromCache(ATT_ENTITYID, filters);
    }

    /**
     * 批量获取附件预览地址
     *
     * @param ids
     * @return
     */
    @ScriptDeprecated
    @Deprecated
    public static Map<String, Object> getBatchAttPreUrlByIds(long[] ids) {
        // The result is keyed by record id as a string. Each value holds enablePreView and either
        // preViewUrl or errMsg.
        QFilter[] filters = new QFilter[]{new QFilter(ATT_ID, "in", ids)};
        DynamicObjectCollection objs = QueryServiceHelper.query(ATT_ENTITYID, "id,tempfile,type,url", filters);
        Map<String, Object> returnObjs = new HashMap<String, Object>();
        for (DynamicObject obj : objs) {
            Map<String, Object> map = new HashMap<>();

            String path = obj.getString(ATT_URL);
            // 如果为实例内地址, 截取path=后面的url

            if (path.contains("path=")) {
                path = StringUtils.substringAfter(path, "path=");
                // 解码
                path = URLDecoder.decode(path);
                if (path.contains("&")) {
                    path = StringUtils.substringBefore(path, "&");
                }
            }
            String type = obj.getString(ATT_TYPE);
            String id = obj.getString(ATT_ID);
            int tempfile = obj.getInt(ATT_TEMPFILE);
            // Only official records can get a preview URL; temp records always return the
            // temp-file message.
            if (tempfile == ATT_OFFICIAL) {
                String url = null;
                try {
                    // The path is encoded again as UTF-8 before it goes into the full attachment
                    // URL. If the encoding fails, only this id gets an error entry and the loop
                    // goes on.
                    url = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, String.format(ResManager.loadKDString("URL编码失败：%s。", "AttachmentFieldServiceHelper_0", BOS_SVC_METADATA, new Object[0]), e.getMessage()));
                    returnObjs.put(id, map);
                    continue;
                }

                String attUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(UrlService.getAttachmentFullUrl(url));
                Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_filesecurityparam");
                // When the bos_filesecurityparam public parameter is empty, the system property
                // fileserver.attachment.preview decides; otherwise attpreviewable does. In both
                // cases a missing value parses as false.
                boolean enablePreView = securityParam.size() == 0
                        ? Boolean.parseBoolean(System.getProperty("fileserver.attachment.preview"))
                        : Boolean.parseBoolean(String.valueOf(securityParam.get("attpreviewable")));

                // 是否开启了预览
                if (!enablePreView) {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, ResManager.loadKDString("当前系统未开启预览功能", "AttachmentFieldServiceHelper_5", BOS_SVC_METADATA, new Object[0]));
                } else if (ablePreView(type)) {
                    // The preview URL is the secured download URL with download.do swapped for
                    // preview.do. ablePreView reads the same switch again and also needs a
                    // supported extension.
                    attUrl = attUrl.replace("download.do", "preview.do");
                    map.put(ENABLE_PRE_VIEW, Boolean.TRUE);
                    map.put("preViewUrl", attUrl);
                } else {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, ResManager.loadKDString("该文件类型不支持预览", "AttachmentFieldServiceHelper_6", BOS_SVC_METADATA, new Object[0]));
                }
            } else {
                map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                map.put(ERR_MSG, ResManager.loadKDString("临时文件不支持预览", "AttachmentFieldServiceHelper_7", BOS_SVC_METADATA, new Object[0]));
            }
            returnObjs.put(id, map);
        }
        return returnObjs;
    }


    /**
     * 保存描述
     */
    @ScriptDeprecated
    public static void saveMark(String uid, LocaleString description) {
        // Without a pk, getQFilters looks the record up by uid.
        saveMark(uid, description, null);
    }

    /**
     * 保存描述 可以传入主pk和uid,优先使用主pk查询
     */
    @ScriptDeprecated
    public static void saveMark(String uid, LocaleString description, String attPkId) {
        // The pk, when given, wins over the uid. The whole record is loaded and saved again with
        // the new description.
        QFilter[] filters = getQFilters(uid, attPkId);
        DynamicObject att = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, filters);
        att.set(ATT_DECRIPTION, description);
        SaveServiceHelper.save(new DynamicObject[]{att});
    }


    /**
     * 保存拖拽顺序
     */
    @ScriptDeprecated
    public static void saveDragSeq(Integer dragSeq, String attPkId) {
        // A blank pk makes this a no-op. Only the drag sequence is changed, and it is written
        // through update.
        if (StringUtils.isEmpty(attPkId)) {
            return;
        }
        QFilter[] filters = getQFilters(null, attPkId);
        DynamicObject att = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, filters);
        att.set(DRAGSEQ, dragSeq);
        SaveServiceHelper.update(att);
    }

    private static QFilter[] getQFilters(String uid, String attPkId) {
        Long pkId;
        QFilter[] filters;
        // A blank attPkId filters by uid. Otherwise the pk must parse as a long, or Long.parseLong
        // throws NumberFormatException.
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{
                    new QFilter(ATT_UID, "=", uid)};
        } else {
            pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{
                    new QFilter(ATT_ID, "=", pkId)};
        }
        return filters;
    }


    /**
     * 重命名
     */
    @ScriptDeprecated
    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }


    /**
     * 重命名
     */
    @ScriptDeprecated
    public static void rename(String uid, String name, String attPkId) {
        // Copies every existing language value first, then overwrites the GLang item and the
        // current-language value with the new name, so other translations keep their old text.
        QFilter[] filters = getQFilters(uid, attPkId);
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(ATT_ENTITYID, filters);
        ILocaleString localeString = att.getLocaleString("name");
        ILocaleString newString = new LocaleString();
        // 先全部赋值国际化
        newString.putAll(localeString);
        // 再修改value
        newString.setItem("GLang", name);
        newString.setLocaleValue(name);
        // 最后全部保存
        att.set("name", newString);
        SaveServiceHelper.save(new DynamicObject[]{att});
    }

    /**
     * 能否支持预览
     */
    @ScriptDeprecated
    public static boolean ablePreView(String type) {
        Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_filesecurityparam");
        // Same preview switch as getBatchAttPreUrlByIds; FileUtil.isExtExist must also accept the
        // extension.
        boolean enablePreView = securityParam.size() == 0
                ? Boolean.parseBoolean(System.getProperty("fileserver.attachment.preview"))
                : Boolean.parseBoolean(String.valueOf(securityParam.get("attpreviewable")));
        // 是否开启了预览
        return FileUtil.isExtExist(type) && enablePreView;
    }

    @ScriptDeprecated
    public static AttachmentDto getAttachmentInfoByAttPk(Object pkId) {
        // A missing record gives an empty AttachmentDto rather than null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, ATT_ENTITYID);
        if (dynamicObject == null) {
            return new AttachmentDto();
        }
        String pageid = dynamicObject.getString(BILL_PAGEID);
        String billPkId = "";
        String entityNum = "";
        // The page id is split on "_". With three parts the middle one is the entity number, and
        // the last part is always taken as the bill pk. For example, "p_sal_123" gives "sal" and
        // "123", while "a_b_c_9" gives no entity number and "9".
        if (pageid != null && pageid.contains("_")) {
            String[] entityArr = pageid.split("_");

            if (entityArr.length == 3) {
                entityNum = entityArr[1];
            }
            billPkId = entityArr[entityArr.length - 1];
        }

        AttachmentDto attachmentDto = new AttachmentDto();
        attachmentDto.setAttPk(pkId);
        attachmentDto.setEntityNum(entityNum);
        attachmentDto.setBillPkId(billPkId);
        attachmentDto.setAttachmentType(AttachmentType.attachmentfield);
        attachmentDto.setCreateTime(dynamicObject.getDate(ATT_CREATETIME));
        attachmentDto.setFilename(dynamicObject.getString(ATT_NAME));
        attachmentDto.setSize(dynamicObject.getInt(ATT_SIZE));
        Object userId = dynamicObject.get(ATT_CREATOR);
        attachmentDto.setCreateUserId(userId == null ? "" : userId.toString());
        attachmentDto.setResourcePath(dynamicObject.getString(ATT_URL));
        return attachmentDto;
    }

    @ScriptDeprecated
    public static List<Map> getAttachmentRefList(Object pkId) {
        // 获取引用信息
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
        // For each reference to this attachment, finds the attachment field stored in the
        // referring table and walks from the relation row up to sub-entry, entry and bill ids. If
        // no field matches, attKey stays empty and the ids stay 0. If several match, the last one
        // wins.
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs((BasedataEntityType) entityType, pkId);
        // 初始化返回值
        List<Map> refMapList = new ArrayList<>(allRefs.size());
        for (BaseDataRefenceKey ref : allRefs) {
            Map<String, Object> refMap = new HashMap<>(5);
            refMap.put("refEntityKey", ref.getRefEntityKey());
            refMap.put("basePKValue", ref.getBasePKValue());
            refMap.put("refCol", ref.getRefCol());
            refMap.put("baseTableName", ref.getBaseTableName());
            refMap.put("refTable", ref.getRefTable());

            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(ref.getRefEntityKey()).getAllFields();
            String entityNum = ref.getRefEntityKey();
            Object attPkId = pkId;
            String attKey = "";
            Long billPkId = 0L;
            Long entryPkId = 0L;
            Long subEntryPkId = 0L;
            String attTableName = ref.getRefTable();
            String entryTableName = "";
            String subEntryTableName = "";

            // 遍历字段，找出引用该附件的附件字段
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty entityProperty = entry.getValue();
                if (!(entityProperty instanceof AttachmentProp)) {
                    continue;
                }
                String alias = entityProperty.getAlias();
                // 附件字段的表名与引用表一致
                if (alias == null || !alias.equals(ref.getRefTable())) {
                    continue;
                }
                attKey = entityProperty.getName();

                IDataEntityType attParentProperty = entityProperty.getParent();

                // 在子分录中
                if (attParentProperty instanceof SubEntryType) {
                    subEntryTableName = attParentProperty.getAlias();
                    // Sub-entry case: the sub-entry pk comes from the relation table, the entry pk
                    // from the sub-entry table, and the bill pk from the entry table through FID
                    // and FENTRYId.
                    subEntryPkId = queryIdByAttPkId(entityNum, attTableName, attPkId, attParentProperty.getPrimaryKey().getAlias());

                    IDataEntityType entryType = attParentProperty.getParent();
                    entryTableName = entryType.getAlias();
                    entryPkId = queryBillPkIdByEntryPkId(entityNum, subEntryTableName, subEntryPkId, entryType.getPrimaryKey().getAlias(), attParentProperty.getPrimaryKey().getAlias());
                    billPkId = queryBillPkIdByEntryPkId(entityNum, entryTableName, entryPkId, "FID", "FENTRYId");
                } else if (attParentProperty instanceof EntryType) {
                    // 在分录中
                    entryTableName = attParentProperty.getAlias();
                    // Entry case: the entry pk comes from the relation table and the bill pk from
                    // the entry table through FID and FENTRYId.
                    entryPkId = queryIdByAttPkId(entityNum, attTableName, attPkId, attParentProperty.getPrimaryKey().getAlias());
                    billPkId = queryBillPkIdByEntryPkId(entityNum, entryTableName, entryPkId, "FID", "FENTRYId");
                } else {
                    // 非分录
                    billPkId = queryIdByAttPkId(entityNum, attTableName, attPkId, attParentProperty.getPrimaryKey().getAlias());
                }
            }

            // 封装数据
            refMap.put("attKey", attKey);
            refMap.put("billPkId", billPkId);
            refMap.put("entryPkId", entryPkId);
            refMap.put("subEntryPkId", subEntryPkId);
            refMap.put("attPkId", attPkId);

            refMapList.add(refMap);
        }
        return refMapList;
    }

    /**
     * Reads selectField from the first relation row for the attachment on the entity's DB route,
     * and returns null when no row matches.
     */
    private static Long queryIdByAttPkId(String entityNum, String attTableName, Object attPkId, String selectField) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);

        String sql = "SELECT " + selectField + " FROM " + attTableName + " WHERE FBasedataId = ?";
        return (Long) DB.query(dbRoute, sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong(selectField);
            }
            return null;
        });
    }

    /**
     * Reads selectField from the first row where paramField equals the given id, and returns null
     * when there is none, so a null id from the previous step simply finds nothing.
     */
    private static Long queryBillPkIdByEntryPkId(String entityNum, String entryTableName, Object entryPkId, String selectField, String paramField) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":" + paramField, Types.BIGINT, entryPkId);
        String sql = "SELECT " + selectField + " FROM " + entryTableName + " WHERE " + paramField + " = ?";
        return (Long) DB.query(dbRoute, sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong(selectField);
            }
            return null;
        });
    }

}
