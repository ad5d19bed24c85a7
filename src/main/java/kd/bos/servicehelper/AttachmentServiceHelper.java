/*
 * Stores and reads attachment-panel rows of the bos_attachment entity; each row links a stored
 * file path to a form, a bill primary key or temporary page id, a panel key and a uid. Save and
 * upload flows key incoming attachment maps by uid and load the rows that already hold those uids.
 * They update the rows found, give the remaining maps new rows with batch-generated ids, move
 * temporary-cache files into the attachment file service, then save and report to
 * IAttachmentManagerService. Read flows turn rows back into maps with encoded full download and
 * preview URLs, and fill in missing panel keys as they go. Deletion removes rows first and then
 * deletes the files on a background pool, checking across panel rows, attachment base data and
 * path mappings whether any other record still refers to each file; a binding API checks external
 * file paths and attaches them to panels or attachment fields.
 */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.attachment.recover.AttachmentPanelDeleteInfo;
import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.url.UrlService;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 附件上传业务类
 */
@SdkPublic
@KSObject
public class AttachmentServiceHelper {

    /**
     * 附件面板实体标识
     */
    private static final String AttachmentPanelEntityNumber = "bos_attachment";

    /**
     * Map key for the creation time in epoch milliseconds, written into the attachment maps that
     * go back to callers.
     */
    private static final String CREATE_DATE = "createdate";
    private static final String CREATOR = "creator";
    /**
     * Map key read when creating rows on the temp-save path to override FCREATEMEN; getAttachments
     * also writes the creator's id back under this key.
     */
    private static final String CREATOR_ID = "createUserId"; //接口赋值需要保存指定用户，而非当前登录用户
    /**
     * Creator override read only by the upload path's createNewAttachments; when it is blank the
     * current user id is stored instead.
     */
    private static final String ASSIGN_CREATOR_ID = "assignCreatorId";


    /*bos_attachment */
    private static final String FNUMBER = "FNUMBER";
    /**
     * Property names of bos_attachment: FNUMBER holds the attachment uid, F_INTER_ID the bill
     * primary key as text, F_BILL_TYPE the form or entity id and F_FILE_ID the stored file path.
     */
    private static final String F_INTER_ID = "FInterID";
    private static final String F_BILL_TYPE = "FBillType";
    private static final String F_MODIFY_TIME = "FModifyTime";
    private static final String FALIAS_FILE_NAME = "FaliasFileName";
    private static final String FATTACHMENT_PANEL = "fattachmentpanel";
    private static final String F_EXT_NAME = "FExtName";
    private static final String F_FILE_ID = "FFileId";

    /**
     * Select list used by the reference checks; they only need to know whether matching rows
     * exist.
     */
    private static final String F_ID_FILEID = "ID,FInterId,FFileId";
    private static final String FDESCRIPTION = "fdescription";

    private static final String F_ATTACHMENT_NAME = "FAttachmentName";
    private static final String LAST_MODIFIED = "lastModified";
    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    /**
     * Substring that marks a URL as pointing into the temporary file cache rather than permanent
     * storage; the temp test, the save paths and deletion all branch on it.
     */
    private static final String CONFIG_KEY = "tempfile/download.do?configKey";
    private static final String FCREATEMEN = "FCREATEMEN";
    private static final String SUCCESS = "success";
    private static final String FEXTNAME = "FEXTNAME";
    private static final String DESCRIPTION = "description";
    private static final String FCREATETIME = "fcreatetime";
    private static final String LOCAL_ID = "localId";
    private static final String SORT = "sort";

    /**
     * Sort orders for reads: drag sequence when a panel allows drag ordering, otherwise by uid.
     */
    private static final String FNUMBER_ASC = "FNUMBER ASC";
    private static final String FDRAGSEQ_ASC = "DRAGSEQ ASC";
    private static final String UTF_8 = "UTF-8";
    private static final String STATUS = "status";
    private static final String BILL_PK_ID = "billPkId";
    private static final String FORM_NUMBER = "formNumber";
    private static final String FILESOURCE = "filesource";

    private static final String BOS_SVC_METADATA = "bos-svc-metadata";
    private static final String DRAGSEQ = "dragseq";
    /**
     * Columns read before deletion so AttachmentRecoveryUtils can build a full delete record for
     * each row that still has a stored file.
     */
    private static final String FIELD_LIST = "id,fattachmentname,fattachmentsize,fnumber,ffileid,fextname,fdescription,ftemppageid,sort,filesource,dragseq,finterid,fbilltype,fbillstatus,localid,fattachmentpanel";

    // 编码: "+" -> %2B
    public static final String PLUS = "+";
    // 编码: "/" -> %2F
    public static final String DIV = "/";
    // "?" -> %3F
    public static final String QUES = "?";
    // "%" -> %25
    public static final String PER = "%";
    // "#" -> %23
    public static final String WELL = "#";
    // "&" -> %26
    public static final String AND = "&";
    // "=" -> %3D
    public static final String EQUAL = "=";
    // 需要替换的字符
    public static final String[] SPECIAL_SYMBOLS = new String[] {PER, EQUAL, PLUS};
    // 特殊字符
    public static final String[] SPECIAL_CHARACTERS = new String[] {PLUS, DIV, QUES, PER, WELL, AND, EQUAL};

    /**
     * Shared logger for all static methods of this helper.
     */
    private static Log log = LogFactory.getLog(AttachmentServiceHelper.class);

    // 视为图片格式的扩展名
    public static final String IMAGE_TYPE = "jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf";

    /**
     * Characters always banned in file names; the configurable symbol set is appended to these,
     * never used in their place.
     */
    private static String defaultSpeSymbol = "/\\*\"?:<>|";

    /**
     * 将附件列表合并到缓存的附件信息中
     * @param attachKey attachmentpanel标识
     * @param attachments 附件列表
     * @param cacheJsonString 服务端缓存心附件列表
     * @return 拼接后的字符串
     */
    @ScriptDeprecated
    public static String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString) {
        // The cache JSON holds a map from panel key to attachment list; an empty string starts
        // from an empty map.
        Map<String, Object> attachmentInfo = null;
        if (StringUtils.isEmpty(cacheJsonString)) {
            attachmentInfo = new HashMap<>();
        } else {
            attachmentInfo = SerializationUtils
                .fromJsonString(cacheJsonString, Map.class);
        }
        // With no entry for this panel the caller's list is stored as is, so its maps are the same
        // objects that get stamped below.
        if (attachmentInfo.get(attachKey) == null) {
            attachmentInfo.put(attachKey, attachments);
        } else {
            List<Map<String, Object>> oldAttachments = (List<Map<String, Object>>) attachmentInfo
                .get(attachKey);
            // New attachments are appended after the cached ones, so cached entries keep their
            // earlier positions.
            oldAttachments.addAll(attachments);
            attachmentInfo.put(attachKey, oldAttachments);
        }
        // Stamps every entry of the merged list, older cached ones included, before the map is
        // serialized, so the returned JSON carries the creation date and creator for all of them.
        setAttCreatedateAndCreators((List<Map<String, Object>>)attachmentInfo.get(attachKey));
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        // Stamps the caller's own maps after serialization so the caller can read the same fields;
        // when the panel key was absent these maps were already stamped once.
        setAttCreatedateAndCreators(attachments);
        return cacheJsonString;
    }

    /**
     * Applies the per-attachment stamp to each map in order; the maps are changed in place.
     */
    private static void setAttCreatedateAndCreators(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            setAttCreatedateAndCreator(attachment);
        }
    }

    /**
     * The creation time defaults to now but uses uploadTime when present; uploadTime must hold a
     * Long, since the cast fails for any other type.
     */
    private static void setAttCreatedateAndCreator(Map<String, Object> attachment) {
        long createTime = new Date().getTime();
        if (attachment.containsKey("uploadTime")){
            createTime = (Long) attachment.get("uploadTime");
        }
        attachment.put(CREATE_DATE, createTime);

        // The creator is the current user's localized name; when no user record is found the plain
        // login name is wrapped as a LocaleString instead.
        DynamicObject name = UserServiceHelper.getCurrentUser(RequestContext.get().getUserName());
        attachment.put(CREATOR, null == name ? new LocaleString(RequestContext.get().getUserName()) : name.getLocaleString("name"));
        // Marks the entry as finished uploading for whoever reads the map next.
        attachment.put("endProgress", Boolean.TRUE);
    }

    /**
     * 判断是不是临时文件
     * @param attachInfo  附件信息
     * @return 是否是临时文件
     */
    @ScriptDeprecated
    public static boolean isTempAttachment(Map<String, Object> attachInfo) {
        // An attachment counts as temporary when its URL points into the temp file cache or it
        // carries the tempBotpAttachment flag; a map with no url key tests only the flag.
        return ((String) attachInfo.getOrDefault("url", ""))
            .contains("tempfile/download.do?configKey") || Boolean.TRUE.equals(attachInfo.get("tempBotpAttachment"));
    }


    /**
     * 保存单据附件并返回附件数据
     *
     * @param formId        表单标识
     * @param pkId          单据主键
     * @param appId         应用标识
     * @param attachmentMap 附件面板标识 => 附件列表
     * @return 附件数据集合
     */
    @KSMethod
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentMap) {
        // Passes a null bill number, so each reported attachment takes its bill number from its
        // own billno entry.
        return doSaveTempAttachments(null, formId, pkId, appId, attachmentMap);
    }

    @KSMethod
    @ScriptDeprecated
    public static DynamicObjectCollection saveTempAttachments(String billNo, String formId, Object pkId, String appId, Map<String, Object> attachmentMap) {
        // Same flow with an explicit bill number that overrides every attachment's billno in the
        // post-save notification.
        return doSaveTempAttachments(billNo, formId, pkId, appId, attachmentMap);
    }

    /**
     * Order matters: grouping fills the uid maps, the update step consumes matching uids, the
     * create step handles what is left, then saving and notification follow.
     */
    private static DynamicObjectCollection doSaveTempAttachments(String billNo, String formId, Object pkId, String appId, Map<String, Object> attachmentMap) {

        log.info("kd.bos.servicehelper.AttachmentServiceHelper.saveTempAttachments - attachmentMap = " + SerializationUtils
            .toJsonString(attachmentMap));
        //主键统一转为字符串
        pkId = pkId instanceof String ? pkId : "" + pkId;
        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);
        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        Map<Object, String> attachKeys = new HashMap<>();
        Map<String, List<Map<String, Object>>> triggerDoOperationAttachs = new HashMap<>();
        // Temporary attachments go into uidAttachs and attachKeys keyed by uid; attachments
        // already in permanent storage go straight into the notification map under their panel
        // key.
        groupBillAttachments(attachmentMap, uidAttachs, attachKeys, triggerDoOperationAttachs);

        // Finds existing rows for this form and bill whose uid is among the temporary uids, so
        // repeated saves of the same uid update a row instead of adding another.
        DynamicObjectCollection dynColl = loadBillAttachments(orm, formId, pkId, uidAttachs.keySet());

        long compressPicSize = getCompressPicSize();

        Date today = new Date();

        // A null result is replaced by an empty collection of the entity type so new rows can
        // still be added and saved the same way.
        if (dynColl == null) {
            dynColl = new DynamicObjectCollection(entityType, null);
        } else if (!dynColl.isEmpty()) {
            // Updating removes each matched uid from uidAttachs and attachKeys, which leaves only
            // unseen uids for the create step.
            updateExistTempAttachments(dynColl, uidAttachs, attachKeys, compressPicSize, appId, formId, pkId);
        }

        if (!uidAttachs.isEmpty()) {
            // Creating rows also moves their files and adds each new attachment to the
            // notification map for its panel.
            createNewAttachments(orm, dynColl, entityType, uidAttachs, attachKeys, triggerDoOperationAttachs, compressPicSize, appId, formId, pkId, today);
        }

        //保存用户附件，需要在不同事务里
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
        }
        // Notification follows the save and covers new rows plus attachments already stored; rows
        // that were only updated are not reported.
        if (!triggerDoOperationAttachs.isEmpty()) {
            triggerAfterDoOperation(triggerDoOperationAttachs, appId, formId, pkId, today, billNo);

        }
        return dynColl;
    }

    private static void triggerAfterDoOperation(Map<String, List<Map<String, Object>>> triggerDoOperationAttachs,
                                                String appId, String formId, Object pkId, Date today, String billNo) {
        // Builds one AttachmentInfo per attachment and makes one afterDoOperation call per panel
        // key with operation type Save.
        IAttachmentManagerService managerService = ServiceFactory.getService(IAttachmentManagerService.class);
        List<AttachmentInfo> infos = new ArrayList<>(10);
        AttachmentInfo attachmentInfo;
        // Panels with a null or empty list are skipped, so no call is made for them.
        for (Map.Entry<String, List<Map<String, Object>>> entry : triggerDoOperationAttachs.entrySet()) {
            List<Map<String, Object>> attachs = entry.getValue();
            if (attachs == null || attachs.isEmpty()) {
                continue;
            }
            String attachKey = entry.getKey();
            for (Map<String, Object> attach : attachs) {
                // The id must be a Long: new rows get the generated id from createNewAttachments,
                // while attachments already stored must bring their own.
                Long id = (Long) attach.get("id");
                String name = (String) attach.get("name");
                String extName =(String) attach.get("extName");
        		// The size is parsed from its string form, so an Integer, a Long or a numeric
        		// string all give the same long value.
        		Long size = Long.parseLong(attach.get("size").toString());
                String url = (String) attach.get("url");

                attachmentInfo = new AttachmentInfo();
                attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
                attachmentInfo.setAttKey(attachKey);
                attachmentInfo.setEntityNum((String) attach.get("entityNum"));
                attachmentInfo.setBillPkId(pkId.toString());
                attachmentInfo.setAttPkId(id);
                attachmentInfo.setExt(extName);
                attachmentInfo.setFileName(name);
                attachmentInfo.setFileSize(size);
                attachmentInfo.setDownloadUrl(url);
                // The preview URL is the download URL with download.do swapped for preview.do,
                // e.g. ".../download.do?path=a" becomes ".../preview.do?path=a".
                attachmentInfo.setPreviewUrl(url.replace("download.do", "preview.do"));
                attachmentInfo.setMark((String) attach.get(DESCRIPTION));
                // uploadTime, when present, is treated as epoch milliseconds; otherwise the shared
                // save time is used for both creation and modification.
                if (attach.containsKey("uploadTime")) {
                    attachmentInfo.setCreateTime(new Date(((long) attach.get("uploadTime"))));
                }else {
                    attachmentInfo.setCreateTime(today);
                }
                attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
                attachmentInfo.setModifyTime(today);
                attachmentInfo.setClient((String) attach.get("client"));
                // An explicit bill number wins; a blank one falls back to the attachment's own
                // billno entry.
                if (StringUtils.isBlank(billNo)) {
                    attachmentInfo.setBillno((String) attach.get("billno"));
                } else {
                    attachmentInfo.setBillno(billNo);
                }
                infos.add(attachmentInfo);
            }
            // The list is cleared after each call and refilled for the next panel, so each call
            // gets only that panel's entries.
            managerService.afterDoOperation(infos, AttachmentOpType.Save);
            infos.clear();
        }
    }

    /**
     * Creates one row per remaining uid; the ids come from a single batch call and are used in the
     * iteration order of uidAttachs through the counter i.
     */
    private static void createNewAttachments(ORM orm, DynamicObjectCollection dynColl,
                                             DynamicObjectType entityType, Map<Object, Map<String, Object>> uidAttachs,
                                             Map<Object, String> attachKeys, Map<String, List<Map<String, Object>>> triggerDoOperationAttachs,
                                             long compressPicSize,
                                             String appId, String formId, Object pkId, Date today) {
        String attachKey;
        String name;
        Object lastModified;
        FileService fileService =  FileServiceFactory.getAttachmentFileService();
        int i = 0;
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        for (Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            // Removing the panel key consumes it, matching the update step so no uid is handled
            // twice.
            attachKey = attachKeys.remove(entry.getKey());
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            //放到附件对象里面，供后续触发操作使用
            attach.put("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            dynamicObject.set(F_INTER_ID, pkId);
            // lastModified may be a Date or epoch-millisecond Long; any other type, a formatted
            // string included, falls back to the save time.
            lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }

            if (attach.containsKey("uploadTime")) {
                // uploadTime must be a Long here too; it becomes the stored creation time.
                dynamicObject.set(FCREATETIME, new Date((long)attach.get("uploadTime")));
            }else {
                dynamicObject.set(FCREATETIME, today);
            }
            name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            // The extension is the text after the last dot: "report.final.pdf" gives "pdf", while
            // "README" has no dot and gives the whole name because lastIndexOf returns -1.
            String extName = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
            dynamicObject.set(F_EXT_NAME, extName);
            //放到附件对象里面，供后续触发操作使用
            attach.put("extName",extName);
            // The stored creator is the createUserId entry when it is not blank, letting API
            // callers record a user other than the one logged in.
            dynamicObject.set(FCREATEMEN, StringUtils.isBlank(attach.get(CREATOR_ID)) ? RequestContext.get().getUserId() : attach.get(CREATOR_ID));
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            dynamicObject.set(FDESCRIPTION, attach.get("description"));
            dynamicObject.set(FILESOURCE, attach.get(FILESOURCE));
            Object sortObj = attach.get(SORT);
            if (sortObj != null) {
                dynamicObject.set(SORT, sortObj);
            }
            Object dragSeq = attach.get(DRAGSEQ);
            if (dragSeq != null) {
                dynamicObject.set(DRAGSEQ, dragSeq);
            }
            String tempUrl = (String) attach.get("url");

            String url = "";
            // Only URLs into the temp cache are moved into the file service, with the temp copy
            // kept and a new file created on a path clash; other URLs are stored unchanged.
            if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains(CONFIG_KEY)) {
                url = saveTempToFileService(tempUrl, appId, formId, attachKey, pkId, name, false, true);
            } else {
                url = tempUrl;
            }
            long size = Long.parseLong(attach.get("size").toString());
            // IMAGE_TYPE is tested as a substring of the comma list and compressPicSize is in KB:
            // with a threshold of 500 the limit is 512000 bytes, so a 600000-byte png takes its
            // size from the stored, possibly compressed, file.
            if (IMAGE_TYPE.contains(extName.toLowerCase()) && (compressPicSize != 0) && (size > compressPicSize * 1024)) {
                // 当文件大小大于设置的图片压缩阈值时，获取服务器储存文件的实际大小
                size=fileService.getFileSize(url);
            }
            dynamicObject.set(FATTACHMENTSIZE, size);
            attach.put("size", size);
            // Leading double slashes are collapsed one character at a time, e.g. "///a/b.png"
            // becomes "/a/b.png", before the path is stored and written back to the map.
            while (url.startsWith("//")) {
                url = url.substring(1);
            }
            dynamicObject.set(F_FILE_ID, url);
            attach.put("url", url);
            dynamicObject.set(LOCAL_ID, attach.get(LOCAL_ID));
            dynColl.add(dynamicObject);
            // Every new row's map is queued for notification under its panel key, creating the
            // list the first time that panel appears.
            List<Map<String, Object>> attachs = triggerDoOperationAttachs.get(attachKey);
            if (attachs == null) {
                attachs = new ArrayList<>();
                triggerDoOperationAttachs.put(attachKey, attachs);
            }
            attachs.add(attach);
            i++;
        }
    }

    /**
     * Updates rows that already exist for the incoming uids; each row's uid is removed from both
     * maps so the create step sees only new uids.
     */
    private static void updateExistTempAttachments(DynamicObjectCollection dynColl, Map<Object, Map<String, Object>> uidAttachs,
                                                   Map<Object, String> attachKeys, long compressPicSize,
                                                   String appId, String formId, Object pkId) {
        String url;
        String name;
        Object lastModified;
        for (DynamicObject dyn : dynColl) {
            String attachKey = attachKeys.remove(dyn.get(FNUMBER));
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));

            // A lastModified whose text contains a colon is parsed as a formatted date-time, e.g.
            // "10:00:00"; otherwise it is cast to long and read as epoch milliseconds.
            lastModified = attach.get(LAST_MODIFIED);
            if (lastModified != null) {
                if (lastModified.toString().contains(":")) {
                    dyn.set(F_MODIFY_TIME, DateUtils.parseDate(lastModified));
                } else {
                    dyn.set(F_MODIFY_TIME, new Date((long) lastModified));
                }
            } else {
                dyn.set(F_MODIFY_TIME, new Date());
            }
            name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            String extName = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
            dyn.set(F_EXT_NAME, extName);

            // Here an oversized image gets the threshold itself as its stored size, e.g.
            // compressPicSize 500 stores 512000, unlike the create path, which asks the file
            // service.
            if (IMAGE_TYPE.contains(extName.toLowerCase()) && (compressPicSize != 0)
                    && (Long.parseLong(attach.get("size").toString()) > compressPicSize * 1024)) {
                // 当文件大小大于设置的图片压缩阈值时，文大小设为配置值
                dyn.set(FATTACHMENTSIZE, compressPicSize * 1024);
            } else {
                dyn.set(FATTACHMENTSIZE, attach.get("size"));
            }

            dyn.set(FATTACHMENT_PANEL, attachKey);
            dyn.set(FDESCRIPTION, attach.get("description"));
            Object sortObj  = attach.get(SORT);
            if(sortObj != null) {
                dyn.set(SORT, sortObj);
            }
            String tempUrl = (String) attach.get("url");

            // Uses the five-argument overload, which resolves to the panel key "attachmentpanel",
            // keeps the temp file and creates a new file when the path already exists.
            if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains(CONFIG_KEY)) {
                url = saveTempToFileService(tempUrl, appId, formId, pkId, name);
            } else {
                url = tempUrl;
            }
            dyn.set(F_FILE_ID, url);

        }
    }

    /**
     * Each value of attachmentMap must be a list of attachment maps keyed by panel; a repeated uid
     * overwrites the earlier entry in uidAttachs and attachKeys.
     */
    private static void groupBillAttachments(Map<String, Object> attachmentMap, Map<Object, Map<String, Object>> uidAttachs,
                                             Map<Object, String> attachKeys, Map<String, List<Map<String, Object>>> triggerDoOperationAttachs) {
        for (Map.Entry<String, Object> info : attachmentMap.entrySet()) {
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) info.getValue();
            for (Map<String, Object> attach : attachments) {
                if (isTempAttachment(attach)) {
                    Object uid = attach.get("uid");
                    uidAttachs.put(uid, attach);
                    attachKeys.put(uid, info.getKey());
                    continue;
                }
                // A null notification map is allowed, in which case attachments already stored are
                // ignored.
                if (triggerDoOperationAttachs != null) {
                    List<Map<String, Object>> attachs = triggerDoOperationAttachs.get(info.getKey());
                    if (attachs == null) {
                        attachs = new ArrayList<>();
                        triggerDoOperationAttachs.put(info.getKey(), attachs);
                    }
                    attachs.add(attach);
                }
            }
        }
    }

    /**
     * Matches rows on all three of uid set, bill key and form, so the same uid under another bill
     * or form is never picked up.
     */
    private static DynamicObjectCollection loadBillAttachments(ORM orm, String formId, Object pkId, Set<Object> set) {
        //防空指针，理论不用判断
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        QFilter[] filters = {new QFilter(FNUMBER, QCP.in, set), new QFilter(F_INTER_ID, QCP.equals, pkId),
                new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        return orm.getByFilter(AttachmentPanelEntityNumber, filters);
    }

    /**
     * 链接增加版本号
     *
     * @param url 源链接
     * @return 加版本号链接
     */
    @ScriptDeprecated
    public static String getAttUrlWithVersion(String url) {
        // Appends a fixed version query, e.g. "a/b.png" becomes "a/b.png?v=1"; removeUrlVersion
        // undoes exactly this suffix.
        return url + "?v=1";
    }

    /**
     * 链接去除版本号
     *
     * @param versionUrl 带版本号链接
     * @return 原链接
     */
    @ScriptDeprecated
    public static String removeUrlVersion(String versionUrl) {
        // Removes every occurrence of the suffix, so "a/b.png?v=1" becomes "a/b.png"; URLs without
        // it are returned unchanged.
        return versionUrl.replace("?v=1", "");
    }

    /**
     * Defaults to keeping the temp file; the chain then adds createNewFileWhenExists true and
     * panel key "attachmentpanel".
     */
    @ScriptDeprecated
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, fileName, false);
    }

    /**
     * Adds the default createNewFileWhenExists true before reaching the full overload.
     */
    @ScriptDeprecated
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName, boolean isDeleteTempFile) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, fileName, isDeleteTempFile, true);
    }


    /**
     * 更新文件名、文件绑定关系
     * @param tempUrl 临时文件地址
     * @param appId 应用标识
     * @param formId 表单标识
     * @param pkId 主表主键
     * @param fileName 文件名
     * @param isDeleteTempFile 是否删除临时文件
     * @param createNewFileWhenExists 相同路径文件存在时，是否创建新文件
     * @return 附件地址
     */
    @Deprecated
    @ScriptDeprecated
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName, boolean isDeleteTempFile, boolean createNewFileWhenExists) {
        // Fills in the fixed panel key "attachmentpanel", which feeds into the destination path
        // built by AttachmentPersistenceUtil.
        return saveTempToFileService(tempUrl, appId, formId, "attachmentpanel", pkId,
                fileName, isDeleteTempFile, createNewFileWhenExists);
    }

    /**
     * 保存临时文件到文件服务器
     *
     * @param tempUrl 文件临时路径
     * @param appId 应用标识
     * @param formId 表单标识
     * @param attachKey 附件面板标识
     * @param pkId 单据主键
     * @param fileName 文件名
     * @param isDeleteTempFile 是否删除文件
     * @param createNewFileWhenExists  相同路径文件存在时，是否创建新文件
     * @return 归档文件路径
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, String attachKey, Object pkId,
                                               String fileName, boolean isDeleteTempFile, boolean createNewFileWhenExists){
        // The labels and the observation record time this transfer; try-with-resources closes the
        // record on every return and exception path.
        Map<String, String> labels = new HashMap<>();
        labels.put("appId", appId);
        labels.put("formId", formId);
        labels.put("attachKey", attachKey);
        try (ObserveRecord record = ObserveReporter.startRecord("bos", "attachment_panel", "b4b_bos_att_save", new Date(), labels)){
            // Transfers slower than 2000 ms are flagged by the record's cost threshold.
            record.setCostThreshold(2000L);
            FileService service = FileServiceFactory.getAttachmentFileService();
            Map<String, String> params = parseUrl(tempUrl);
            // Mock temp entries, marked by configKey tempfile.mock, are resolved from their id by
            // AttachmentPersistenceUtil.dealMockUrl, with no path build and no upload.
            if (MapUtils.isNotEmpty(params) && StringUtils.equals(params.get("configKey"), "tempfile.mock")) {
                return AttachmentPersistenceUtil.dealMockUrl(service, params.get("id"));
            }
            // The destination path is built from app, form, panel key, bill key and file name, and
            // the same item settings serve both transfer branches below.
            String path = AttachmentPersistenceUtil.getAttachmentPath(appId, formId, attachKey, pkId, fileName);

            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            FileItemExt fileItem =  new FileItemExt(fileName, path, null);
            fileItem.setSource(FileSource.ATTACHMENT_PANEL);
            fileItem.setComputeDigest(true);
            fileItem.setCreateNewFileWhenExists(createNewFileWhenExists);
            fileItem.setAppId(appId);
            fileItem.setVerified(true);
            //临时文件缓存不支持直接转存时，先下载再上传
            if(!tempFileCache.supportTempToData(tempUrl)) {
                TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) tempFileCache;
                InputStream inputStream = null;
                try {
                    TempFileCacheDownloadable.Content content = downloadable.download(params);
                    inputStream = content.getInputStream();
                    fileItem.setInputStream(inputStream);
                    String url = service.upload(fileItem);
                    // The temp entry is removed only after a successful upload and only when the
                    // caller asked for it.
                    if (isDeleteTempFile) {
                        tempFileCache.remove(tempUrl);
                    }
                    return url;
                } catch (KDException e) {
                    throw e;
                } catch (Exception e) {
                    log.error(e);
                    throw new KDException(new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。",
                        "AttachmentServiceHelper_0", "bos-svc-metadata", new Object[0])));
                } finally {
                    // The stream is closed in finally; a close failure is only logged so it cannot
                    // replace the returned URL or the original exception.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }
            }
            // Direct transfer: the temp URL goes on the item, a one-item list is moved, and the
            // stored path of the first result is returned.
            fileItem.setTempFileUrl(tempUrl);
            List<FileItem> fileItemList = new ArrayList<>(1);
            fileItemList.add(fileItem);
            List<TempTransResult> tempTransResults = service.moveTempFile(fileItemList);
            return tempTransResults.get(0).getPath();
        }
    }

    @ScriptDeprecated
    public static long getCompressPicSize() {

        // The threshold comes from the public parameter compresspicsize, in KB since callers
        // multiply it by 1024; a missing value gives 0, which turns the image size checks off.
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0 && cache.get("compresspicsize") != null) {
            return Long.parseLong(cache.get("compresspicsize").toString());
        } else {
            return 0L;
        }
    }

    /**
     * 获取用户设置附件全部下载所需磁盘空间
     *
     * @return 所需磁盘空间
     */
    @ScriptDeprecated
    public static long getDownloadNeedFreeSpace() {
        // The custom parameter is a byte count; when it is empty or not a number the default is
        // 200 * 1024 * 1024 = 209715200 bytes.
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String attachmentDownloadAllFreeSpace = customParameterFromCache.get("ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE");
        if (StringUtils.isNotEmpty(attachmentDownloadAllFreeSpace)) {
            try {
                return Long.parseLong(attachmentDownloadAllFreeSpace);
            } catch (NumberFormatException e) {
                log.error("[附件全部下载：]获取自定义参数值：”磁盘剩余空间“ 异常 " +
                        e);
                //获取不到默认200M
                return 200 * 1024 * 1024;
            }
        }
        //获取不到默认200M
        return 200 * 1024 * 1024;
    }

    @ScriptDeprecated
    public static String getSpeSymbol() {
        // Returns the configured banned-symbol string from the public parameters, or an empty
        // string when it is not set.
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        log.info("kd.bos.servicehelper.AttachmentServiceHelper.getSpeSymbol SystemParamServiceHelper.loadPublicParametersFromCache()--- " + SerializationUtils.toJsonString(cache));
        if (cache != null && cache.size() > 0 && cache.get("spesymbol") != null) {
            return cache.get("spesymbol").toString();
        } else {
            return "";
        }
    }

    @ScriptDeprecated
    public static String checkSpeSymbol(String fileFullName) {
        // Whitespace is stripped from the configured symbols before merging, e.g. " # & " becomes
        // "#&".
        log.info("kd.bos.web.actions.AttachmentAction.checkSpeSymbol fileName ---- " + fileFullName);
        String speSymbol = AttachmentServiceHelper.getSpeSymbol();
        if (speSymbol == null) {
            speSymbol = "";
        }
        speSymbol = speSymbol.replaceAll("\\s*", "");
        // The check returns the whole merged symbol set, not the offending character, whenever one
        // is found, e.g. "a#b.txt" with "#" configured returns every banned symbol.
        String res = checkSpeSymbol(fileFullName, AttachmentServiceHelper.getSpeSymbol(defaultSpeSymbol, speSymbol));
        if (StringUtils.isNotBlank(res)) {
            return res;
        }
        return "";
    }

    private static String checkSpeSymbol(String fileFullName, String speSymbol) {
        // Only the base name before the last dot is checked, so the extension is ignored; a name
        // with no dot is checked whole.
        String fileName = fileFullName.lastIndexOf('.') < 0 ? fileFullName : fileFullName.substring(0, fileFullName.lastIndexOf('.'));
        for (int i = 0; i < speSymbol.length(); i++) {
            char speSymbolChar = speSymbol.charAt(i);
            if (fileName.contains(speSymbolChar + "")) {
                return speSymbol + "";
            }
        }

        return "";
    }

    /**
     * Keeps the default symbols first and appends only configured characters not already among
     * them, e.g. configured ":#" adds just "#" because ':' is a default.
     */
    private static String getSpeSymbol(String defaultSpeSymbol, String speSymbol) {
        char[] chars = speSymbol.toCharArray();
        StringBuilder tempSpeSymbol = new StringBuilder();
        for (char aChar : chars) {
            if (!defaultSpeSymbol.contains(aChar + "")) {
                tempSpeSymbol.append(aChar);
            }
        }
        return defaultSpeSymbol + tempSpeSymbol;
    }

    @ScriptDeprecated
    public static String replaceSpeSymbol(String str) {
        // Replaces every %, = and + with an underscore, e.g. "a+b=c%" becomes "a_b_c_"; the order
        // of replacement makes no difference because all map to the same character.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(SPECIAL_SYMBOLS[i])) {
                str = str.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }

    /**
     * 获取附件
     * @param formId 表单标识
     * @param pkId 主键
     * @param attachKey 附件面板标识
     * @return 附件列表
     */
    @KSMethod
    @ScriptDeprecated
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        // Defaults to handing out URLs with the guest access parameter appended.
        return getAttachments(formId, pkId, attachKey, true);
    }
    /**
     * 获取附件
     * @param formId 表单标识
     * @param pkId 主键
     * @param attachKey 附件面板标识
     * @param enableTempAccess 是否启用临时访问地址
     * @return 附件列表
     */
    @KSMethod
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean enableTempAccess) {
        // Wraps the key in an array and reads the result back by String.valueOf, matching how the
        // grouped map is keyed; a bill with no attachments gets a new empty list.
        return getAttachments(formId, new Object[]{pkId}, attachKey, enableTempAccess).getOrDefault(String.valueOf(pkId), new ArrayList<>());
    }

    @KSMethod
    @ScriptDeprecated
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                             boolean enableTempAccess) {
        // Without drag ordering, rows are sorted by uid.
        return getAttachments(formId, pkIds, attachKey, enableTempAccess, false);
    }

    @KSMethod
    @ScriptDeprecated
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                       boolean enableTempAccess, boolean dragAtm) {
        Map<String, List<Map<String, Object>>> datas = new HashMap<>();
        // Null keys are dropped and the rest turned to text; with nothing left, no query runs and
        // an empty map is returned.
        List<String> attachBillPks = rebuildBillPkIds(pkIds);
        if (!attachBillPks.isEmpty()) {
            ORM orm = ORM.create();
            QFilter[] filters = {new QFilter(F_BILL_TYPE, QCP.equals, formId), new QFilter(F_INTER_ID, QCP.in, attachBillPks),
                    new QFilter(FATTACHMENT_PANEL, QCP.equals, attachKey).or(new QFilter(FATTACHMENT_PANEL, QCP.in, new Object[]{null, "", " "}))};
            // Only rows of this form, these bills and this panel, or of no panel, are read, ordered
            // by drag sequence or uid.
            DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, dragAtm ? FDRAGSEQ_ASC : FNUMBER_ASC);
            if (dynColl != null && !dynColl.isEmpty()) {
                List<DynamicObject> upd = new ArrayList<>();
                for (DynamicObject obj : dynColl) {
                    Map<String, Object> map = new HashMap<>(32);
                    String billPkId = obj.getString(F_INTER_ID);
                    String name = (String) obj.get(F_ATTACHMENT_NAME);
                    String url = null;
                    try {
                        //对文件路径进行URL编码
                        url = URLEncoder.encode(removeUrlVersion(String.valueOf(obj.get(F_FILE_ID))), UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        log.error(e);
                    }
                    String fullUrl = UrlService.getAttachmentFullUrl(url);
                    String attUrl = fullUrl;
                    if (enableTempAccess) {
                        // The guest parameter goes only on the returned URL; fullUrl stays plain
                        // so the preview URL can be derived from it and given its own parameter.
                        attUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(attUrl);
                    }
                    map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                    map.put("name", name);
                    // The size is stored as text and must be a parseable long.
                    map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                    map.put("uid", obj.get(FNUMBER));
                    if (dragAtm) {
                        map.put(DRAGSEQ, obj.get(DRAGSEQ));
                    }
                    map.put("url", attUrl);
                    map.put("relativeUrl", String.valueOf(obj.get(F_FILE_ID)));
                    map.put("attPkId", obj.getPkValue());
                    map.put("entityNum", obj.get(F_BILL_TYPE));
                    map.put("fileSource", obj.get(FILESOURCE));
                    map.put("downloadFilePath", AttachmentManageUtil.getPath(attUrl, true));
                    map.put(LOCAL_ID, obj.get(LOCAL_ID));
                    map.put(BILL_PK_ID, billPkId);
                    Object sort = obj.get(SORT);
                    if(sort != null) {
                        map.put(SORT, sort);
                    }
                    String type = (String) obj.get(FEXTNAME);
                    map.put("type", type);
                    // Preview fields are added only when the type and size pass ablePreView, which
                    // also checks the preview setting and supported extensions.
                    if (ablePreView(map)) {
                        String previewUrl = fullUrl.replace("download.do", "preview.do");
                        map.put("previewurl", enableTempAccess ? AttachmentUrlUtil.appendFileUrlSecureGuestParam(previewUrl) : previewUrl);
                        map.put("previewFilePath", AttachmentManageUtil.getPath(previewUrl, false));
                    }
                    map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                    map.put(STATUS, SUCCESS);
                    Object attachmentKey = obj.get(FATTACHMENT_PANEL);
                    // Rows saved without a panel key are filled in with the requested one and
                    // written back in one batch after the loop, so this read can also update rows.
                    if (StringUtils.isBlank(attachmentKey)) {
                        obj.set(FATTACHMENT_PANEL, attachKey);
                        upd.add(obj);
                    }
                    map.put(FATTACHMENT_PANEL, attachKey);
                    Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                    if (createdate != null) {
                        map.put(CREATE_DATE, createdate.getTime());
                    }
                    DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                    if (creator != null) {
                        // The creator is shown by its base-data name property, whatever that
                        // entity calls it.
                        map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                        map.put(CREATOR_ID, creator.get("id"));
                    }

                    // Results are grouped by the bill key text as stored on the row.
                    datas.computeIfAbsent(billPkId, k -> new ArrayList<>()).add(map);
                }
                if (!upd.isEmpty()) {
                    orm.update(upd);
                }
            }
        }

        return datas;
    }

    /**
     * Reads the runtime form metadata and returns the drag flag of the attachment panel control
     * whose key matches; a missing form or panel gives false.
     */
    private static boolean isDragAtm(String formId, String attachKey) {
        FormMetadata formMeta = (FormMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        if (formMeta != null) {
            List<ControlAp<?>> aps =  formMeta.getItems();
            for (ControlAp<?> ap : aps) {
                if (StringUtils.equals(ap.getKey(), attachKey) && ap instanceof AttachmentPanelAp) {
                    return ((AttachmentPanelAp)ap).getDragAtm();
                }
            }
        }
        return false;
    }

    /**
     * Never returns null: a null array gives an empty list, and null entries are skipped.
     */
    private static List<String> rebuildBillPkIds(Object[] pkIds) {
        List<String> pkList = new ArrayList<>();
        if (pkIds == null) {
            return pkList;
        }
        for (Object pk : pkIds) {
            if (pk != null) {
                pkList.add(String.valueOf(pk));
            }
        }
        return pkList;
    }

    @Deprecated
    @ScriptDeprecated
    public static boolean ablePreView(String type) {
        // Checks only the built-in extension list and the preview setting, not the custom or
        // preview-type lists used by the map-based overload.
        boolean enablePreView = isEnablePreView();
        return FileUtil.isExtExist(type) && enablePreView;
    }

    /**
     * 获取当前环境的预览状态
     *
     * @return 是否可预览
     */
    private static boolean isEnablePreView() {
        // When the security parameter set is empty the system property
        // fileserver.attachment.preview decides; otherwise the stored attpreviewable value does.
        Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_filesecurityparam");
        // 未配置安全参数时，取系统属性fileserver.attachment.preview
        String canPreview = securityParam.size() == 0 ? System.getProperty("fileserver.attachment.preview")
                : String.valueOf(securityParam.get("attpreviewable"));
        boolean isEnablePreView = false;
        try {
            // Boolean.parseBoolean never throws and is true only for the text "true" in any case,
            // so a missing property or the text "null" gives false.
            isEnablePreView = Boolean.parseBoolean(canPreview);
        } catch (Exception e) {
            log.warn(e);
        }
        return isEnablePreView;
    }

    /**
     * 此方法是用来判断附件是否支持在线预览的, 所以type,size都不能为空
     *
     * @param attMap 附件信息
     * @return 是否支持预览
     */
    @ScriptDeprecated
    public static boolean ablePreView(Map attMap) {

        //获取自定义参数
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // Setting the custom parameter Attachment_LOG_EXT to true logs every map checked.
        if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
            log.info("kd.bos.servicehelper.AttachmentServiceHelper.ablePreview : " + SerializationUtils.toJsonString(attMap));
        }
        // A non-string type counts as blank, and an unparseable or missing size counts as 0: e.g.
        // type "pdf" with size "abc" returns false before any setting is read.
        String extName = attMap.get("type") instanceof String ? (String) attMap.get("type") : "";
        Object size = attMap.get("size");
        long fileSize = 0L;
        if (size != null && NumberUtils.isParsable(String.valueOf(size))) {
            fileSize = Long.parseLong(String.valueOf(size));
        }
        if (StringUtils.isBlank(extName) || fileSize == 0) {
            return false;
        }
        boolean enablePreView = isEnablePreView();
        if (!enablePreView) {
            return false;
        }
        // Built-in extensions are checked first and then adjusted by the custom extension setting;
        // only when both reject it is the preview-type table consulted.
        boolean extCheck = FileUtil.isExtExist(extName);
        extCheck = AttachmentKit.isCustomExtExist(extCheck, extName);
        //默认不支持，判断一下是否支持设计器设置的
        if (!extCheck) {
            return checkCanPreviewByPreviewType(extName);
        }
        return true;
    }

    /**
     * 根据设置的预览类型获取判断是否可预览
     *
     * @param extName 扩展名
     * @return 是否可预览
     */
    private static boolean checkCanPreviewByPreviewType(String extName) {
        // The preview type decides which supported-extension array applies; type "21" with the V3
        // flag set is remapped to "211" so it picks the V3 array.
        String previewType = ParamUtil.getPreviewType();
        boolean isV3 = ParamUtil.isWpsV3();
        //用于区分V3的WPS
        if ("21".equals(previewType) && isV3) {
            previewType = "211";
        }
        String[] supportTypeArray;
        switch (previewType) {
            case "21":
                supportTypeArray = SupportPreviewTypeConstant.wpsPublicSupportPreview;
                break;
            case "211":
                supportTypeArray = SupportPreviewTypeConstant.wpsPublicV3SupportPreview;
                break;
            case "22":
                supportTypeArray = SupportPreviewTypeConstant.wpsPrivateSupportPreview;
                break;
            case "3":
                supportTypeArray = SupportPreviewTypeConstant.onlyOfficeSupportPreview;
                break;
            case "4":
                supportTypeArray = SupportPreviewTypeConstant.yozoSupportPreview;
                break;
            case "6":
                supportTypeArray = getKKFileViewFileTypes();
                break;
            // Unknown preview types get an empty array, so the lookup below returns false.
            default:
                supportTypeArray = new String[0];
                break;
        }
        // Matches ignoring case, so "PDF" and "pdf" are treated alike.
        for (String ext : supportTypeArray) {
            if (ext.equalsIgnoreCase(extName)) {
                return true;
            }
        }
        return false;
    }

    //获取KKFileView支持预览的文件类型
    @ScriptDeprecated
    public static String[] getKKFileViewFileTypes() {
        //默认支持的类型
        String[] suffixes = SupportPreviewTypeConstant.kkFileViewSupportPreview;
        //获取自定义参数
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // Comma-separated custom types are appended to the defaults; entries are not trimmed, so "
        // doc" with a leading space only matches an extension that also has the space.
        String previewFileTypes = customParameterFromCache.get("SVC_KKFILEVIEW_CUSTOM_PREVIEW_FILE_TYPES");
        if (StringUtils.isNotBlank(previewFileTypes)) {
            String[] splitTypes = previewFileTypes.split(",");
            suffixes = Stream.concat(Arrays.stream(suffixes), Arrays.stream(splitTypes)).toArray(String[]::new);
        }
        return suffixes;
    }

    //加密URL中的Session
    @ScriptDeprecated
    public static String getEncreptURL(String url) {
        // Delegates session encryption of the URL to EncreptSessionUtils.
        return EncreptSessionUtils.encryptSession(url);
    }


    /**
     * Removes a single attachment by uid within one bill of one form; the key is turned to text to
     * match how F_INTER_ID is stored.
     */
    public static void remove(String formId, Object pkId, Object fileUid) {
        //防空指针
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        QFilter[] filters = {new QFilter(FNUMBER, QCP.equals, fileUid), new QFilter(F_INTER_ID, QCP.equals, pkId),
                new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        removeAttachByQFilter(filters);
    }

    @ScriptDeprecated
    public static void remove(String formId, Object pkId) {
        //防空指针
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        // Removes every attachment of the bill for this form, across all panels.
        QFilter[] filters = {new QFilter(F_INTER_ID, QCP.equals, pkId), new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        removeAttachByQFilter(filters);
    }

    public static void batchRemove(String formId, List<Object> pkIds) {
        // A null or empty list returns at once with no query; keys are turned to text for the in
        // filter.
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        QFilter[] filters = {new QFilter(F_INTER_ID, QCP.in, pkIds.stream().map(String::valueOf).toArray()),
            new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        removeAttachByQFilter(filters);
    }

    /**
     * Files are handled by their location: rows with a blank path need no file deletion, and paths
     * into the temp cache are removed from the cache at once instead of going through the file
     * service.
     */
    private static void removeAttachByQFilter(QFilter[] filters) {
        ORM orm = ORM.create();

        DynamicObjectCollection  dynamicObjectCollection = QueryServiceHelper
            .query(AttachmentPanelEntityNumber, FIELD_LIST, filters);
        if ( dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            List<AttachmentPanelDeleteInfo> deleteInfos = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String url = dynamicObject.getString(F_FILE_ID);
                if (StringUtils.isBlank(url)) {
                    continue;
                }
                // 如果实在临时文件中，则删除
                if (url.contains(CONFIG_KEY)) {
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
                    continue;
                }
                // 实际文件删除
                AttachmentPanelDeleteInfo deleteInfo = AttachmentRecoveryUtils.buildAttachmentPanelDeleteInfo(dynamicObject);
                deleteInfos.add(deleteInfo);
            }
            //先删除数据库数据，再异步删除文件
            orm.delete(AttachmentPanelEntityNumber, filters);
            // File deletion runs on the ATTACHMENT_COMMON_TASK pool, so the caller returns before
            // the files are gone.
            SvcThreadPools.execute(() -> {
                for (AttachmentPanelDeleteInfo deleteInfo : deleteInfos) {
                    String url = deleteInfo.getPath();
                    // A file still referenced keeps its mapping record and preview file; the file
                    // service delete is still called, with the isRef flag passed along in the
                    // delete item.
                    boolean isRef = checkRefByPath(url);
                    if (!isRef) {
                        // 只有不是文件引用时，才执行删除文件映射关系
                        BillFileMappingWriter.removeMappingRecord(url, "attach");
                        //删除文件时同步删除预览文件
                        removeYzjPreviewFile(url);
                    }
                    FileDeleteItemExt fileDeleteItemExt = new FileDeleteItemExt(url, deleteInfo, isRef);
                    FileServiceFactory.getAttachmentFileService().delete(fileDeleteItemExt);
                }

            }, SvcTaskType.ATTACHMENT_COMMON_TASK);


        }
    }


    /**
     * 删除文件时同步删除预览文件
     * @param path 文件路径
     */
    private static void removeYzjPreviewFile(String path){
        // Preview files are removed only for preview type "1"; failures are logged with their
        // message and do not stop the file deletion.
        if ("1".equals(ParamUtil.getPreviewType())) {
            try {
                FileServiceFactory.getAttachmentFileService().deletePreviewWps(path, ParamUtil.getYzjParam());
            } catch (Exception e) {
                log.error("移除元之家预览文件失败,meg:" + e.getMessage());
            }
        }
    }

    /**
     * 绑定文件
     *
     * @param params 绑定参数
     * @return 请求结果
     */
    public static Map<String, Object> bindingAttachment(Map<String, Object> params) throws Exception {
        // Validation fills a BindingAttachmentInfo and then the data is synced; any failure is
        // rethrown, so the map with success true is returned only when both steps finish.
        Map<String, Object> resultMap = new HashMap<>(3);
        try {
            // 1.入参获取
            BindingAttachmentInfo bindAttachemnt = new BindingAttachmentInfo();
            // 2.属性准备
            prepareProperty(params, bindAttachemnt);
            // 3.数据同步
            doSyncData(bindAttachemnt);
        } catch (Exception e) {
            resultMap.put(SUCCESS, false);
            resultMap.put("message", e.getMessage());
            throw e;
        }
        resultMap.put(SUCCESS, true);
        resultMap.put("message", ResManager.loadKDString("请求成功", "AttachmentPanel_5", "bos-svc-metadata", new Object[0]));
        return resultMap;
    }

    /**
     * 校验绑定参数
     *
     * @param reqParams 请求参数
     * @param bindAttachemnt 绑定信息
     * @throws Exception 校验失败
     */
    private static void prepareProperty(Map<String, Object> reqParams, BindingAttachmentInfo bindAttachemnt)
            throws Exception {
        // doParamsValid returns the text "true" on success and a localized message otherwise; that
        // message becomes the exception text.
        String validResult = doParamsValid(reqParams, bindAttachemnt);
        if (!"true".equalsIgnoreCase(validResult)) {
            throw new Exception(validResult);
        }
    }

    /**
     * Checks and fills bindAttachemnt step by step and returns the first problem found; later
     * steps rely on the form, entity, bill and key mappings set by earlier ones.
     */
    @ScriptDeprecated
    protected static String doParamsValid(Map<String, Object> params, BindingAttachmentInfo bindAttachemnt)
            throws IOException {
        // 入参
        if (params == null) {
            return ResManager.loadKDString("获取不到参数", "AttachmentPanel_6", "bos-svc-metadata", new Object[0]);
        }
        if (params.get(FORM_NUMBER) == null) {
            return ResManager.loadKDString("缺少formNumber参数", "AttachmentPanel_7", "bos-svc-metadata", new Object[0]);
        }
        bindAttachemnt.setFormNumber(params.get(FORM_NUMBER).toString());
        if (StringUtils.isBlank(params.get(BILL_PK_ID))) {
            return ResManager.loadKDString("缺少billPkId参数", "AttachmentPanel_8", "bos-svc-metadata", new Object[0]);
        }
        bindAttachemnt.setBillPkId(params.get(BILL_PK_ID).toString());
        // data maps each panel or field key to its attachment list; the entries may be plain maps,
        // which is why each one is converted to AttDto through JSON below.
        Map<String, List<AttDto>> data = (Map<String, List<AttDto>>) params.get("data");
        if (data == null || data.size() == 0) {
            return ResManager.loadKDString("data参数为空", "AttachmentPanel_9", "bos-svc-metadata", new Object[0]);
        }
        bindAttachemnt.setAttInfos(data);
        // 校验formNumber
        String id = MetadataDao.getIdByNumber(bindAttachemnt.getFormNumber(), MetaCategory.Form);
        if (id == null) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", "bos-svc-metadata",
                    new Object[0]), bindAttachemnt.getFormNumber());
        }
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        if (StringUtils.isBlank(formMeta.getEntityId())) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", "bos-svc-metadata",
                    new Object[0]), bindAttachemnt.getFormNumber());
        }
        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        bindAttachemnt.setEntityNumber(entityMeta.getKey());

        // 根据主键校验是否存在
        DynamicObject dynamicObject = null;
        // The bill must load by key: a load failure and a missing bill both return the same
        // message, formatted with the bill key.
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(bindAttachemnt.getBillPkId(),
                    bindAttachemnt.getEntityNumber());
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", "bos-svc-metadata",
                    new Object[0]), bindAttachemnt.getBillPkId());
        }

        if (dynamicObject == null) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", "bos-svc-metadata",
                    new Object[0]), bindAttachemnt.getBillPkId());
        }

        // 遍历附件控件列表
        for (ControlAp<?> control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
                bindAttachemnt.getAttPanels().add(control.getKey());
            }
        }
        // 遍历附件字段对应分录
        for (Entity<?, ?> entry : entityMeta.getEntitys()) {
            for (EntityItem<?> item : entry.getItems()) {
                if (item instanceof AttachmentField) {
                    String entryKey = (entry instanceof SubEntryEntity) ? entityMeta
                            .getItemById(((SubEntryEntity) entry).getParentEntryId()).getKey() + "." + entry.getKey()
                            : entry.getKey();
                    bindAttachemnt.getAttFieldEntryMapping().put(item.getKey(), entryKey);
                }
            }
        }

        // 附件数据校验
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        for (Map.Entry<String, List<AttDto>> attData : bindAttachemnt.getAttInfos().entrySet()) {
            String attKey = attData.getKey();
            List<AttDto> value = attData.getValue();
            List<AttDto> attDtoList = new ArrayList<>(value.size());
            // i is the 1-based position used in messages; it only advances on success because any
            // failure returns.
            int i = 1;
            for (Object attValue : value) {
                AttDto attDto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(attValue), AttDto.class);
                String path = attDto.getPath();
                if (StringUtils.isBlank(path)) {
                    return String.format(
                            ResManager.loadKDString("data参数：%1$s第%2$s个附件缺少path参数。", "AttachmentPanel_2", "bos-svc-metadata", new Object[0]),
                            attKey, i);
                }
                Long size = attDto.getSize();
                // Size must be present and positive before the path is examined.
                if (size != null && size > 0) {
                    //保留解码后的路径用于绑定
                    String usableUrl = path;
                    try {
                        path = URLDecoder.decode(path, "UTF-8");
                        while (path.startsWith("//")) {
                            path = path.replaceFirst("//", "/");
                        }
                        usableUrl = path;
                        path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);
                    } catch (UnsupportedEncodingException e) {
                        log.error(e);
                    }
                    // The real path must contain a dot and exist; extension and file name then
                    // come from it, e.g. "/x/y/report.pdf" gives "pdf" and "report.pdf".
                    if (path.contains(".") && attachmentFileService.exists(path)) {
                        attDto.setPath(usableUrl);
                        String extName = path.substring(path.lastIndexOf('.') + 1);
                        String fileName = path.substring(path.lastIndexOf('/') + 1);
                        attDto.setExtName(extName);
                        attDto.setFileName(fileName);
                        attDtoList.add(attDto);
                        i++;
                    } else {
                        return String.format(
                                ResManager.loadKDString("data参数：%1$s第%2$s个附件path参数错误（%3$s）", "AttachmentPanel_4", "bos-svc-metadata",
                                        new Object[0]),
                                attKey, i, attDto.getPath());
                    }
                } else {
                    return String.format(
                            ResManager.loadKDString("data参数：%1$s第%2$s个附件size参数必填且必须大于0。", "AttachmentPanel_3", "bos-svc-metadata", new Object[0]),
                            attKey, i);
                }
            }
            // The raw list is replaced by the checked DTOs, which carry the decoded path,
            // extension and file name.
            bindAttachemnt.getAttInfos().put(attKey, attDtoList);
            // The key is an error unless it turns out to be an attachment field or, checked at the
            // end, a panel.
            boolean errorAttKey = true;
            // 校验附件字段参数
            if (bindAttachemnt.getAttFieldEntryMapping().containsKey(attKey)) {
                errorAttKey = false;
                List<AttDto> attDtos = data.get(attKey);
                // 校验分录数据
                if (!bindAttachemnt.getEntityNumber().equals(bindAttachemnt.getAttFieldEntryMapping().get(attKey))) {
                    int j = 1;
                    for (Object attValue : attDtos) {
                        AttDto attDto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(attValue), AttDto.class);
                        if (StringUtils.isBlank(attDto.getEntryPkId())) {
                            return String.format(
                                    ResManager.loadKDString("附件字段 : %1$s 第 %2$s 个附件缺少entryPkId参数", "AttachmentFieldServiceHelper_4",
                                            "bos-svc-metadata", new Object[0]),
                                    attKey, j);
                        }
                        String entryKey = bindAttachemnt.getAttFieldEntryMapping().get(attKey);
                        boolean subEntry = entryKey.contains(".");
                        DynamicObjectCollection entryDynCollection = subEntry
                                ? dynamicObject.getDynamicObjectCollection(entryKey.split("\\.")[0])
                                : dynamicObject.getDynamicObjectCollection(entryKey);
                        boolean errorEntryPkId = true;
                        for (DynamicObject obj : entryDynCollection) {
                            if (subEntry) {
                                DynamicObjectCollection subEntryDynCollection = obj
                                        .getDynamicObjectCollection(entryKey.split("\\.")[1]);
                                for (DynamicObject object : subEntryDynCollection) {
                                    // Row keys are compared as text, so the entryPkId must match
                                    // String.valueOf of the row's primary key.
                                    if (attDto.getEntryPkId().equals(String.valueOf(object.getPkValue()))) {
                                        errorEntryPkId = false;
                                        break;
                                    }
                                }
                            } else if (attDto.getEntryPkId().equals(String.valueOf(obj.getPkValue()))) {
                                errorEntryPkId = false;
                                break;
                            }
                        }
                        if (errorEntryPkId) {
                            return String.format(
                                    ResManager
                                            .loadKDString("附件字段：%1$s第 %2$s 个附件entryPkId参数错误（%3$s）", "AttachmentPanel_12",
                                                    "bos-svc-metadata", new Object[0]),
                                    attKey, j, attDto.getEntryPkId());
                        } else {
                            j++;
                        }
                    }
                }
            }
            // A key that is neither a panel nor an attachment field of the form fails the whole
            // request.
            if (!bindAttachemnt.getAttPanels().contains(attKey) && errorAttKey) {
                return String.format(ResManager.loadKDString("%1$s没有此附件面板或附件字段：%2$s",
                        "AttachmentPanel_13", "bos-svc-metadata", new Object[0]), bindAttachemnt.getFormNumber(), attKey);
            }
        }
        return "true";
    }

    /**
     * 数据同步
     *
     * @param bindAttachemnt 绑定信息
     * @throws Exception 保存失败
     */
    private static void doSyncData(BindingAttachmentInfo bindAttachemnt) throws Exception {
        // Panel keys are checked first, so a key that is both a panel and a field binds as a
        // panel; keys matching neither were already rejected.
        try {
            for (Map.Entry<String, List<AttDto>> data : bindAttachemnt.getAttInfos().entrySet()) {
                // 附件面板同步
                if (bindAttachemnt.getAttPanels().contains(data.getKey())) {
                    doSyncAttPanel(data.getValue(), data.getKey(), bindAttachemnt);
                } else if (bindAttachemnt.getAttFieldEntryMapping().containsKey(data.getKey())) { // 附件字段同步
                    doSyncAttField(data.getValue(), data.getKey(), bindAttachemnt);
                }
            }
        } catch (ParseException e) {
            log.error(e);
            throw new Exception(
                    ResManager.loadKDString("附件数据保存失败", "AttachmentPanel_14", "bos-svc-metadata", new Object[0]), e);
        }
    }

    /**
     * 附件面板同步
     *
     * @param dtos 附件数据
     * @param attKey 附件面板标识
     * @param bindAttachemnt 绑定信息
     * @return 保存的附件数据
     * @throws ParseException 时间格式错误
     */
    private static List<DynamicObject> doSyncAttPanel(List<AttDto> dtos, String attKey,
                                                      BindingAttachmentInfo bindAttachemnt) throws ParseException {
        // Dates must follow yyyy-MM-dd HH:mm:ss; row ids and uids come from two separate
        // sequences, so FNUMBER gets a plain numeric value here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int size = dtos.size();
        DynamicObjectType entityType = (DynamicObjectType) ORM.create().getDataEntityType("bos_attachment");
        long[] ids = DB.genLongIds("bos_attachment", size);
        long[] numbers = DB.genLongIds("bos_attachment_uid", size);
        List<DynamicObject> objects = new ArrayList<>(size);
        DynamicObject dynamicObject;
        Object data;
        AttDto dto;
        String name;
        String lastModified;
        Date today;
        for (int i = 0; i < size; i++) {
            data = dtos.get(i);
            dto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), AttDto.class);
            dynamicObject = new DynamicObject(entityType, null);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, numbers[i]);
            // The bill type stored is the entity number found during validation, not the form
            // number the request supplied.
            dynamicObject.set(F_BILL_TYPE, bindAttachemnt.getEntityNumber());
            dynamicObject.set(F_INTER_ID, bindAttachemnt.getBillPkId());
            // 修改时间
            today = new Date();
            lastModified = dto.getLastModified();
            if (StringUtils.isBlank(lastModified)) {
                dynamicObject.set(F_MODIFY_TIME, today);
            } else {
                dynamicObject.set(F_MODIFY_TIME, sdf.parse(lastModified));
            }
            // 创建时间
            if (StringUtils.isBlank(dto.getCreateTime())) {
                dynamicObject.set(FCREATETIME, today);
            } else {
                dynamicObject.set(FCREATETIME, sdf.parse(dto.getCreateTime()));
            }
            // 附件名
            name = dto.getFileName();
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            // 附件大小
            dynamicObject.set(FATTACHMENTSIZE, dto.getSize());
            // 操作人
            dynamicObject.set(FCREATEMEN,
                    StringUtils.isNotBlank(dto.getCreateUserId()) ? dto.getCreateUserId() : RequestContext.get().getUserId());
            // 附件面板
            dynamicObject.set(FATTACHMENT_PANEL, attKey);
            // 描述
            dynamicObject.set(FDESCRIPTION, dto.getDescription());
            // 文件地址设置
            dynamicObject.set(F_FILE_ID, dto.getPath());
            objects.add(dynamicObject);
        }
        // All new rows are saved in one call; an empty list skips the save.
        if (objects.size() > 0) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));
        }
        return objects;
    }

    /**
     * 附件字段同步
     *
     * @param dtos 附件数据
     * @param attKey 附件字段标识
     * @param bindAttachemnt 绑定信息
     * @return 保存结果
     * @throws ParseException 时间格式错误
     */
    private static Map<String, Object> doSyncAttField(List<AttDto> dtos, String attKey,
                                                      BindingAttachmentInfo bindAttachemnt) throws ParseException {
        // Loads the bill once, groups the attachments by entry key and adds one base-data
        // reference row per new attachment to the matching collection.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bindAttachemnt.getBillPkId(),
                bindAttachemnt.getEntityNumber());
        // 按分录主键分组
        Map<String, List<AttDto>> map = new HashMap<>();
        for (Object v : dtos) {
            AttDto dto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(v), AttDto.class);
            // Attachments without an entry key are grouped under a null key, which HashMap allows.
            if (map.containsKey(dto.getEntryPkId())) {
                map.get(dto.getEntryPkId()).add(dto);
            } else {
                List<AttDto> list = new ArrayList<>();
                list.add(dto);
                map.put(dto.getEntryPkId(), list);
            }
        }
        List<DynamicObject> attFieldObjList = new ArrayList<>();
        for (Map.Entry<String, List<AttDto>> data : map.entrySet()) {
            if (data.getValue().size() == 0) {
                continue;
            }
            // Each group gets new bd_attachment objects with preassigned ids, which the bill rows
            // then point to through fbasedataid_id.
            Map resultMap = createAttFieldBaseData(data.getValue());
            List<Object> baseDataIds = (List<Object>) resultMap.get("pkIdList");
            List<DynamicObject> attFieldObjList_new = (List<DynamicObject>) resultMap.get("dynObjList");
            attFieldObjList.addAll(attFieldObjList_new);
            // A blank entry key or one equal to the bill key means the field sits on the bill
            // header, so references go into the header collection named by the field key.
            if (StringUtils.isBlank(data.getKey()) || bindAttachemnt.getBillPkId().equals(data.getKey())) { // 没有分录
                DynamicObjectCollection dCollection = bill.getDynamicObjectCollection(attKey);
                for (Object baseId : baseDataIds) {
                    DynamicObject newObj = new DynamicObject(dCollection.getDynamicCollectionItemPropertyType());
                    newObj.set("fbasedataid_id", baseId);
                    dCollection.add(newObj);
                }
            } else { // 有分录
                // For entry fields, the entry or sub-entry row whose primary key text equals the
                // group key receives the references; groups matching no row add nothing.
                String entryKey = bindAttachemnt.getAttFieldEntryMapping().get(attKey);
                boolean subEntry = entryKey.contains(".");
                DynamicObjectCollection entryDynCollection = subEntry
                        ? bill.getDynamicObjectCollection(entryKey.split("\\.")[0])
                        : bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject dynamicObject : entryDynCollection) {
                    if (subEntry) {
                        DynamicObjectCollection subEntryDynCollection = dynamicObject
                                .getDynamicObjectCollection(entryKey.split("\\.")[1]);
                        for (DynamicObject object : subEntryDynCollection) {
                            if (StringUtils.equals(data.getKey(), String.valueOf(object.getPkValue()))) {
                                // 第_个分录的相关基础资料数据列表
                                DynamicObjectCollection dCollection = object.getDynamicObjectCollection(attKey);
                                for (Object baseId : baseDataIds) {
                                    DynamicObject newObj = new DynamicObject(dCollection.getDynamicCollectionItemPropertyType());
                                    newObj.set("fbasedataid_id", baseId);
                                    dCollection.add(newObj);
                                }
                            }
                        }
                    } else if (StringUtils.equals(data.getKey(), String.valueOf(dynamicObject.getPkValue()))) {
                        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection(attKey);
                        for (Object baseId : baseDataIds) {
                            DynamicObject newObj = new DynamicObject(dCollection.getDynamicCollectionItemPropertyType());
                            newObj.set("fbasedataid_id", baseId);
                            dCollection.add(newObj);
                        }
                    }
                }
            }
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("attFieldObjList", attFieldObjList);
        resultMap.put("billObj", bill);
        // The attachment base data is saved before the bill that refers to it.
        if (attFieldObjList.size() > 0) {
            SaveServiceHelper.save(attFieldObjList.toArray(new DynamicObject[0]));
        }
        if (bill != null) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        return resultMap;
    }

    /**
     * Ids come from one batch for bd_attachment, and the id list returned keeps that order, so the
     * ids match the created objects one for one.
     */
    private static Map createAttFieldBaseData(List<AttDto> dtos) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int size = dtos.size();
        long[] ids = ORM.create().genLongIds("bd_attachment", size);
        List<Long> idList = new ArrayList<>(ids.length);
        for (long id : ids) {
            idList.add(id);
        }
        DynamicObject attObj;
        String fileName;
        String type;
        Date now;
        List<DynamicObject> dys = new ArrayList<>(size);
        int i = 0;
        now = new Date();
        for (AttDto dto : dtos) {
            attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            fileName = dto.getFileName();
            type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";

            attObj.set("name", fileName);
            attObj.set("size", dto.getSize());
            attObj.set("url", dto.getPath());
            attObj.set("type", type);
            attObj.set(DESCRIPTION, dto.getDescription());
            attObj.set("tempfile", "1");
            attObj.set("pageid", "");
            attObj.set("number", UUID.randomUUID().toString());
            attObj.set(STATUS, "B");
            // Times are stored as epoch milliseconds, from the parsed text or the single now
            // shared by the whole batch.
            if (StringUtils.isBlank(dto.getCreateTime())) {
                attObj.set("createtime", now.getTime());
            } else {
                attObj.set("createtime", sdf.parse(dto.getCreateTime()).getTime());
            }
            if (StringUtils.isBlank(dto.getLastModified())) {
                attObj.set("modifytime", now.getTime());
            } else {
                attObj.set("modifytime", sdf.parse(dto.getLastModified()).getTime());
            }
            attObj.set(CREATOR, StringUtils.isNotBlank(dto.getCreateUserId()) ? dto.getCreateUserId() : RequestContext.get().getUserId());
            attObj.set("id", ids[i]);
            // ids[i] is read before ++i, so the first attachment with id 900 gets uid
            // "rc-import-900-1" and i moves to the next id.
            attObj.set("uid", "rc-import-" + ids[i] + "-" + (++i));
            dys.add(attObj);
        }
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("pkIdList",idList);
        resultMap.put("dynObjList",dys);
        return resultMap;
    }

    /**
     * 生成绑定参数
     *
     * @return 绑定参数
     */
    public static Map<String, Object> genBindingParam(String formNumber, String billPkId, List<AttDto> attDtoList)
            throws Exception {
        // Groups the DTOs by attKey into the data shape doParamsValid expects; a missing attKey or
        // path stops at the first bad DTO with an exception.
        Map<String, Object> params = new HashMap<String, Object>(16);
        Map<String, List<AttDto>> attMap = new HashMap<>(); // 附件信息
        params.put("formNumber", formNumber);
        params.put(BILL_PK_ID, billPkId);
        for (AttDto attDto : attDtoList) {
            if (StringUtils.isBlank(attDto.getAttKey())) {
                throw new Exception(ResManager.loadKDString("缺少attKey参数", "AttachmentPanel_15", "bos-svc-metadata", new Object[0]));
            }
            if (StringUtils.isBlank(attDto.getPath())) {
                throw new Exception(ResManager.loadKDString("缺少path参数", "AttachmentPanel_16", "bos-svc-metadata", new Object[0]));
            }
            // 按附件标识分组
            if (attMap.containsKey(attDto.getAttKey())) {
                attMap.get(attDto.getAttKey()).add(attDto);
            } else {
                List<AttDto> dtoList = new ArrayList<>();
                dtoList.add(attDto);
                attMap.put(attDto.getAttKey(), dtoList);
            }
        }
        params.put("data", attMap);
        return params;
    }

    /**
     * 获取文件大小
     *
     * @param path 文件路径
     * @return 文件大小
     */
    @ScriptDeprecated
    public static int getFileSizeByPath(String path) throws Exception {
        // The path is decoded and its leading double slashes collapsed before the checks, e.g.
        // "%2F%2Fa%2Fb.pdf" becomes "/a/b.pdf".
        try {
            path = URLDecoder.decode(path, UTF_8);
            while (path.startsWith("//")) {
                path = path.replaceFirst("//", "/");
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // The path needs a dot, a slash and an existing file; the size is then found by
        // downloading the whole file into memory, so the cost grows with the file.
        if (path.contains(".") && path.contains(DIV) && attachmentFileService.exists(path)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            attachmentFileService.download(path, outStream, null);
            return outStream.toByteArray().length;
        } else {
            throw new Exception(
                    String.format(ResManager.loadKDString("path参数错误，文件不存在：%s。", "AttachmentPanel_17", "bos-svc-metadata", new Object[0]), path));
        }
    }

    /**
     * 引用文件地址，可能多个，所以返回类型为 DynamicObjectCollection
     *
     * @param path 文件路径
     * @return 引用该文件的附件数据
     */
    @ScriptDeprecated
    public static DynamicObjectCollection getRefCollectionByPath(String path) {
        // Each pass replaces every "//", not just the leading one, e.g. "//a//b.png" becomes
        // "/a/b.png".
        while (path.startsWith("//")) {
            path = path.replace("//", DIV);
        }
        QFilter[] filters = {new QFilter(F_FILE_ID, QCP.equals, path)};
        return QueryServiceHelper
                .query(AttachmentPanelEntityNumber, F_ID_FILEID, filters);
    }

    /**
     * 获取文件地址是否被引用，如果被引用返回true，可用于判断，文件是否可以被删除。
     * <p>
     * 场景：文件管理有删除文件的操作，例如：单据删除的时候，应该判定是否删除物理文件。多个文件可能来源于同一个文件，只有所有引用该文件的单据都被删除才允许删除物理文件，否则其他单据会无法下载或预览。
     *
     * @param path 文件路径
     * @return 是否被引用
     */
    @ScriptDeprecated
    public static boolean checkRefByPath(String path) {
        // Normalizes the same way as getRefCollectionByPath before looking for references.
        while (path.startsWith("//")) {
            path = path.replace("//", DIV);
        }
        //兼容文件管理中心
        if (!path.contains(".")) {
            path = path.replace(DIV, "");
        }

        Set<String> relationPaths = getRelationPaths(path);
        // 附件托管
        QFilter[] filters = new QFilter(F_FILE_ID, QCP.in, relationPaths).toArray();
        DynamicObjectCollection attachmentPanelCollection = QueryServiceHelper
            .query(AttachmentPanelEntityNumber, F_ID_FILEID, filters);
        // Any panel row still holding one of the path variants counts as a reference; rows being
        // deleted are already gone when the delete task calls this.
        if (attachmentPanelCollection.size() >= 1) {
            return true;
        }

        // 附件字段
        filters = new QFilter("url", QCP.in, relationPaths).toArray();
        Map<Object, DynamicObject> attachmentFieldMap =
            BusinessDataServiceHelper.loadFromCache("bd_attachment", filters);
        // 存在引用
        if (attachmentFieldMap.size() > 1) {
            return true;
        }

        // 被附件字段引用
        for (Map.Entry<Object, DynamicObject> entry : attachmentFieldMap.entrySet()) {
            DynamicObject attachmentField = entry.getValue();
            Object pkValue = attachmentField.getPkValue();
            List<Map> refMapList = AttachmentFieldServiceHelper.getAttachmentRefList(pkValue);
            if (refMapList.isEmpty()) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * 获取相关路径(compact)
     *
     * @param path 原始路径
     * @return compact处理后的路径
     */
    private static Set<String> getRelationPaths(String path){
        // Gathers every spelling under which the same file may be stored, each with and without a
        // leading slash.
        Set<String> relationPaths = new HashSet<>(4);
        // 原始路径(可能带斜线， 兼容老引用)
        List<String> extPaths = getExtPaths(path);
        relationPaths.addAll(extPaths);
        boolean enableAttachmentCenter = AttachmentManageUtils.enableAttachmentCenter();

        // With the attachment center enabled, matching center records are found by path or by
        // number, depending on what the path looks like, and their numbers and paths are added;
        // finding any returns early.
        if (enableAttachmentCenter) {
            // 托管路径(可能带斜线)
            QFilter qFilter = new QFilter("number", QCP.in, extPaths);
            if (AttachmentManageUtils.isFilePath(path)) {
                qFilter =  new QFilter("path", QCP.in, extPaths);
            }
            Map<Object, DynamicObject> svcAttachments =
                BusinessDataServiceHelper.loadFromCache("bos_svc_attachment", "id,number,path", qFilter.toArray());
            if (MapUtils.isNotEmpty(svcAttachments)) {
                for (DynamicObject value : svcAttachments.values()) {
                    // 托管number(可能带斜线)
                    String number = value.getString("number");
                    if (StringUtils.isNotBlank(number)) {
                        relationPaths.addAll(getExtPaths(number));
                    }
                    // 托管path(可能带斜线)
                    String realPath = value.getString("path");
                    if (StringUtils.isNotBlank(realPath)) {
                        relationPaths.addAll(getExtPaths(realPath));
                    }
                }
                return relationPaths;
            }
        }

        // At this point the set holds only the two variants from getExtPaths, so the mapping table
        // is queried whenever the early return did not happen.
        if (!enableAttachmentCenter || relationPaths.size() <= 2) {
            // 文件映射(可能带斜线)，每个路径一个参数
            SqlParameter[] params = new SqlParameter[extPaths.size()];
            // One placeholder per variant, e.g. two variants give "?,?", and the column is fpath
            // for file paths or ffileid otherwise.
            String placeholders = String.join(",", Collections.nCopies(extPaths.size(), "?"));
            String sql = "select ffileid,fpath from t_bas_filepathmapping where ";
            String column;
            if (AttachmentManageUtils.isFilePath(path)) {
                column = "fpath";
            } else {
                column = "ffileid";
            }
            sql = sql + column + " in (" + placeholders + ")";
            for (int i = 0; i < extPaths.size(); i++) {
                params[i] = new SqlParameter(column, java.sql.Types.VARCHAR, extPaths.get(i));
            }

            // Both columns of each mapping row are added in both slash forms, linking a file id to
            // its path and back.
            DB.query(DBRoute.base, sql, params, rs -> {
                while (rs.next()) {
                    // fpath可能带斜杠(兼容)
                    String fPath = rs.getString("fpath");
                    if (StringUtils.isNotBlank(fPath)) {
                        relationPaths.addAll(getExtPaths(fPath));
                    }
                    // ffileId可能带斜杠(兼容)
                    String fileId = rs.getString("ffileid");
                    if (StringUtils.isNotBlank(fileId)) {
                        relationPaths.addAll(getExtPaths(fileId));
                    }
                }
                return null;
            });
        }
        return relationPaths;
    }

    /**
     * 获取扩展路径(兼容斜线)
     *
     * @param path 行路径
     * @return 扩展路径
     */
    private static List<String> getExtPaths(String path) {
        // Always returns the path itself plus its other slash form: "/a/b.png" gives ["/a/b.png",
        // "a/b.png"] and "a/b.png" gives ["a/b.png", "/a/b.png"].
        List<String> paths = new ArrayList<>(2);
        paths.add(path);
        if (path.startsWith(DIV)) {
            paths.add(path.substring(1));
        } else {
            paths.add(DIV.concat(path));
        }

        return paths;
    }

    /**
     * Unlike the temp-save path, URLs must already point to permanent storage, and the rows are
     * saved in the caller's transaction.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments)
        throws KDException {
        //防空指针，理论不用判断
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;

        // 校验附件url不能为空或为临时文件
        List<String> errUrl = new ArrayList<>();
        // Bad entries are collected by 1-based position, e.g. blank URLs in the second and fourth
        // maps give "2,4".
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> attachment = attachments.get(i);
            Object url = attachment.get("url");
            if (StringUtils.isBlank(url) || isTempAttachment(attachment)) {
                errUrl.add(String.valueOf(i + 1));
            }
        }
        if (errUrl.size() > 0) {
            // Only the exact text "false" in SVC_ATT_UPLOAD_ERRURL makes bad URLs throw; otherwise
            // they are logged and the upload goes on with them.
            String svcAttUploadErrurlStr = SystemParamsUtils.getCustomParam("SVC_ATT_UPLOAD_ERRURL");
            boolean svcAttUploadErrurl = true;
            if (StringUtils.equals(svcAttUploadErrurlStr, "false")) {
                svcAttUploadErrurl = false;
            }
            if (!svcAttUploadErrurl) {
                throw new KDException(new ErrorCode("URL_ERROR", String
                    .format(ResManager.loadKDString("参数校验失败，第{%1$s}个附件url为空或为临时文件路径",
                        "AttachmentServiceHelper_1", "bos-svc-metadata", new Object[0]), String.join(",", errUrl))));
            } else {
                log.error("[AttachmentServiceHelper upload err url]：" + String
                    .format(ResManager.loadKDString("参数校验失败，第{%1$s}个附件url为空或为临时文件路径",
                        "AttachmentServiceHelper_1", "bos-svc-metadata", new Object[0]), String.join(",", errUrl)));
            }
        }

        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        // Attachments are keyed by uid, so a repeated uid keeps only the last map.
        remappingBillAttachments(attachments, uidAttachs);

        Date today = new Date();

        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);

        DynamicObjectCollection dynColl = loadBillAttachments(orm, formId, pkId, uidAttachs.keySet());

        if (dynColl == null) {
            dynColl = new DynamicObjectCollection(entityType, null);
        } else if (!dynColl.isEmpty()) {
            // Matching rows are overwritten and their uids removed, leaving only new uids for the
            // create step; every row then goes through one save call.
            updateExistAttachments(dynColl, uidAttachs, attachKey, today);
        }

        if (!uidAttachs.isEmpty()) {
            createNewAttachments(orm, dynColl, entityType, uidAttachs, attachKey, formId, pkId, today);
        }

        //保存用户附件
        SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
    }


    /**
     * All rows get the single panel key passed to upload; ids come from one batch and are used in
     * map iteration order.
     */
    private static void createNewAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType,
                                             Map<Object, Map<String, Object>> uidAttachs,
                                             String attachKey,
                                             String formId, Object pkId, Date today) {
        String name;
        Object lastModified;
        int i = 0;
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        for (Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            dynamicObject.set(F_INTER_ID, pkId);
            lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }
            // uploadTime is stored as given, with no conversion from epoch milliseconds as on the
            // temp-save path; without it the save time is used.
            dynamicObject.set(FCREATETIME,attach.getOrDefault("uploadTime", today));
            name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
            dynamicObject.set(F_FILE_ID, attach.get("url"));
            // The stored creator is assignCreatorId when not blank, otherwise the current user.
            dynamicObject.set(FCREATEMEN, StringUtils.isBlank(attach.get(ASSIGN_CREATOR_ID)) ? RequestContext.get().getUserId() : attach.get(ASSIGN_CREATOR_ID));
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            dynamicObject.set("fbillstatus", "1");
            if (attach.containsKey(DESCRIPTION)) {
                dynamicObject.set(FDESCRIPTION, attach.get(DESCRIPTION));
            }
            dynColl.add(dynamicObject);
            // The id, creation date and creator name are written back into the caller's maps; the
            // creator name is always the current user's, whatever FCREATEMEN received.
            attach.put("id", ids[i]);
            attach.put(CREATE_DATE, today.getTime());
            attach.put(CREATOR, new LocaleString(RequestContext.get().getUserName()));
            i++;
        }
    }

    /**
     * Indexes attachments by uid, the last map winning for a repeated uid.
     */
    private static void remappingBillAttachments(List<Map<String, Object>> attachments, Map<Object, Map<String, Object>> uidAttachs) {
        for (Map<String, Object> attach : attachments) {
            Object uid = attach.get("uid");
            uidAttachs.put(uid, attach);
        }
    }

    /**
     * Each existing row takes its map out of uidAttachs and overwrites name, extension, size, path
     * and panel key, with the same lastModified handling as the create step.
     */
    private static void updateExistAttachments(DynamicObjectCollection dynColl, Map<Object, Map<String, Object>> uidAttachs,
                                               String attachKey, Date today) {
        for (DynamicObject dyn : dynColl) {
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dyn.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dyn.set(F_MODIFY_TIME, new Date((long) lastModified));
            } else {
                dyn.set(F_MODIFY_TIME, today);
            }
            String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            dyn.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dyn.set(FATTACHMENTSIZE, attach.get("size"));
            dyn.set(F_FILE_ID, attach.get("url"));
            dyn.set(FATTACHMENT_PANEL, attachKey);
            dyn.set("fbillstatus", "1");
        }

    }

    @ScriptDeprecated
    public static void uploadTemp(String formId, String pageId, String attachKey, List<Map<String, Object>> attachments) {
        // Same update-then-create flow as upload, but rows are keyed by temporary page id instead
        // of bill key.
        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        remappingBillAttachments(attachments, uidAttachs);

        Date today = new Date();

        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);
        DynamicObjectCollection dynColl = loadTempBillAttachments(orm, formId, pageId, uidAttachs.keySet());

        if (dynColl == null) {
            dynColl = new DynamicObjectCollection(entityType, null);
        } else if (!dynColl.isEmpty()) {
            updateExistTempAttachments(dynColl, uidAttachs, attachKey, pageId, today);
        }

        if (!uidAttachs.isEmpty()) {
            createNewTempAttachments(orm, dynColl, entityType, uidAttachs, attachKey, pageId, formId, today);
        }

        //保存临时附件
        SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
    }

    /**
     * Temp rows carry a page id and no bill key; the current user id must be numeric, since it is
     * parsed as a long.
     */
    private static void createNewTempAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType,
                                                 Map<Object, Map<String, Object>> uidAttachs, String attachKey,
                                                 String pageId, String formId, Date today) {

        String name;
        Object lastModified;
        int i = 0;
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        for (Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }
            dynamicObject.set(FCREATETIME, today);
            name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
            dynamicObject.set(F_FILE_ID, attach.get("url"));
            dynamicObject.set(FCREATEMEN, Long.parseLong(RequestContext.get().getUserId()));
            dynamicObject.set("FTEMPPAGEID", pageId);
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            if (attach.containsKey(DESCRIPTION)) {
                dynamicObject.set(FDESCRIPTION, attach.get(DESCRIPTION));
            }
            dynColl.add(dynamicObject);
            // Only the creation date and creator go back into the caller's maps; the generated ids
            // do not.
            attach.put(CREATE_DATE, today.getTime());
            attach.put(CREATOR, new LocaleString(RequestContext.get().getUserName()));
            i++;
        }
    }

    /**
     * Matches rows by uid and overwrites their fields, page id and panel key; a lastModified of
     * another type gets the current time.
     */
    private static void updateExistTempAttachments(DynamicObjectCollection dynColl,
                                                   Map<Object, Map<String, Object>> uidAttachs, String attachKey,
                                                   String pageId, Date today) {

        for (DynamicObject dyn : dynColl) {
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dyn.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dyn.set(F_MODIFY_TIME, new Date((long) lastModified));
            } else {
                dyn.set(F_MODIFY_TIME, new Date());
            }
            String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            dyn.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dyn.set(FATTACHMENTSIZE, attach.get("size"));
            dyn.set(F_FILE_ID, attach.get("url"));
            dyn.set("FTEMPPAGEID", pageId);
            dyn.set(FATTACHMENT_PANEL, attachKey);
        }

    }

    /**
     * Matches uid, page id and form together, so a uid left by another page is not reused.
     */
    private static DynamicObjectCollection loadTempBillAttachments(ORM orm, String formId, String pageId, Set<Object> keySet) {
        QFilter[] filters = {new QFilter(FNUMBER, QCP.in, keySet), new QFilter("FTEMPPAGEID", QCP.equals, pageId),
                new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        return orm.getByFilter(AttachmentPanelEntityNumber, filters);
    }

    /**
     * 保存业务单据附件，附件可以从 单据主键 or 临时页面ID查找到
     *
     * @param formId 业务单据标识
     * @param pageId 临时页面ID
     * @param pkId   业务单据主键
     * @return 需持久化的附件数据集合
     */
    @Deprecated
    @ScriptDeprecated
    public static DynamicObjectCollection saveTempAttachments(String formId, String pageId, Object pkId) {
        //防空指针，理论不用判断
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        // Rows are found by page id or bill key within the form, so both unsaved-page rows and
        // rows already on the bill are handled.
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter("FTEMPPAGEID", QCP.equals, pageId).or(new QFilter(F_INTER_ID, QCP.equals, pkId)),
                new QFilter(F_BILL_TYPE, QCP.equals, formId)};

        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl != null && !dynColl.isEmpty()) {
            log.info("......saveTempAttachments @Deprecated  filter-> (FTEMPPAGEID=" + pageId + " or pkId=" + pkId
                    + "), FBillType=" + formId);
            FileService service = FileServiceFactory.getAttachmentFileService();
            TempFileCache downLoad = null;
            String url;
            String tempUrl;
            String attacmentName;
            String tenantId = CacheKeyUtil.getAcctId();//从缓存中获取租户Id
            FileItemExt fileItem = null;
            List<DynamicObject> updateAttachs = new ArrayList<>(dynColl.size());
            for (DynamicObject dyn : dynColl) {
                //防空指针，理论不用判断
                if (StringUtils.isBlank((String) dyn.get(F_INTER_ID))) {
                    dyn.set(F_INTER_ID, pkId);
                    dyn.set("FTEMPPAGEID", null);
                }
                tempUrl = (String) dyn.get(F_FILE_ID);
                // Paths already under permanent storage are left as they are; everything else is
                // read from the temp cache and uploaded.
                if (tempUrl.contains("/public/attachment/") || tempUrl.contains("/eas/attachment/")) {
                    continue;
                }
                // The temp cache is looked up once, on the first row that needs it.
                if (downLoad == null) {
                    downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                }
                attacmentName = (String) dyn.get(F_ATTACHMENT_NAME);
                // Each file gets a random directory under tenant and form, so files with the same
                // name do not collide.
                String path = "/public/attachment/" + tenantId + "/" + formId + "/" + UUID.randomUUID() + "/"
                        + attacmentName;
                url = null;
                if (downLoad != null) {
                    // The temp stream is closed after the upload, also when it fails.
                    try (InputStream inputStream = downLoad.getInputStream(tempUrl)) {
                        fileItem = new FileItemExt(attacmentName, path, inputStream);
                        fileItem.setSource(FileSource.ATTACHMENT_PANEL);
                        fileItem.setComputeDigest(true);
                        url = service.upload(fileItem);
                        downLoad.remove(tempUrl);
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                // A blank upload result keeps the old path on the row.
                if (StringUtils.isNotBlank(url)) {
                    dyn.set(F_FILE_ID, url);
                }
                updateAttachs.add(dyn);
            }
            if (!updateAttachs.isEmpty()) {
                orm.update(updateAttachs);
            }
        }

        return dynColl;
    }

    /**
     * 保存业务单据附件，附件可以从 单据主键 or 临时页面ID查找到
     *
     * @param pageId 临时页面ID
     * @param pkId   业务单据主键
     * @return 需持久化的附件数据集合
     */
    @KSMethod
    @ScriptDeprecated
    public static DynamicObject[] saveTempAttachments(String pageId, Object pkId) {
        //防空指针，理论不用判断
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        // No form filter here, and the upload path uses the page id where the form-scoped overload
        // uses the form id.
        QFilter[] filters = {new QFilter("FTEMPPAGEID", QCP.equals, pageId).or(new QFilter(F_INTER_ID, QCP.equals, pkId))};
        DynamicObject[] dynColl = BusinessDataServiceHelper.load(AttachmentPanelEntityNumber, "finterid,ftemppageid,ffileid,fattachmentname,fextname", filters);
        if (dynColl != null && dynColl.length > 0) {
            log.info("......saveTempAttachments  filter-> (FTEMPPAGEID=" + pageId + " or pkId=" + pkId + ")");
            for (int i = 0; i < dynColl.length; i++) {
                // 防空指针空指针，理论不用判断
                if (StringUtils.isBlank((String) dynColl[i].get(F_INTER_ID))) {
                    dynColl[i].set(F_INTER_ID, pkId);
                    dynColl[i].set("FTEMPPAGEID", null);
                }

                String uuid = UUID.randomUUID().toString();
                FileService service = FileServiceFactory.getAttachmentFileService();
                String tempUrl = (String) dynColl[i].get(F_FILE_ID);
                String attacmentName = (String) dynColl[i].get(F_ATTACHMENT_NAME);
                String tenantId = CacheKeyUtil.getAcctId();//从缓存中获取租户Id
                String path = "/public/attachment/" + tenantId + "/" + pageId + "/" + uuid + "/" + attacmentName;
                FileItemExt fileItem = null;
                TempFileCache downLoad = null;
                // Permanent paths skip the upload, but any bill key set above still reaches the
                // save below because the whole array is saved.
                if (tempUrl.contains("/public/attachment/") || tempUrl.contains("/eas/attachment/")) {
                    continue;
                }

                downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The temp stream is closed after the upload, also when it fails.
                try (InputStream inputStream = downLoad.getInputStream(tempUrl)) {
                    fileItem = new FileItemExt(attacmentName, path, inputStream);
                    fileItem.setSource(FileSource.ATTACHMENT_PANEL);
                    fileItem.setComputeDigest(true);
                    if (fileItem != null) {
                        String url = service.upload(fileItem);
                        if (downLoad != null) {
                            downLoad.remove(tempUrl);
                        }
                        if (StringUtils.isNotBlank(url)) {
                            dynColl[i].set(F_FILE_ID, url);
                        }
                    }
                } catch (IOException e) {
                    log.error(e);
                }
            }
            SaveServiceHelper.save(dynColl);

        }

        return dynColl;
    }

    @ScriptDeprecated
    public static void removeTemp(String formId, String pageId, Object fileUid) {
        // Deletes only the row; no file or temp-cache entry is removed.
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter(FNUMBER, QCP.equals, fileUid), new QFilter("FTEMPPAGEID", QCP.equals, pageId),
                new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        orm.delete(AttachmentPanelEntityNumber, filters);
    }

    /**
     * for open api only
     *
     * @param formId 表单标识
     * @param pkId1 单据主键
     * @return 附件面板标识 => 附件地址(逗号分隔)
     */
    @KSMethod
    @ScriptDeprecated
    public static Map<String, String> getAttachmentsForApi(String formId, Object pkId1) {
        // A null or empty key throws IllegalArgumentException before any query.
        String pkId = null;
        if (pkId1 != null) {
            pkId = pkId1.toString();
        }

        if (StringUtils.isEmpty(pkId)) {
            throw new IllegalArgumentException("pkId");
        }
        Map<String, String> ret = new HashMap<>(16);
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter(F_INTER_ID, QCP.equals, pkId), new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, "fattachmentpanel ASC");
        if (dynColl != null && !dynColl.isEmpty()) {
            String panel;
            String url;
            for (DynamicObject obj : dynColl) {
                panel = obj.getString(FATTACHMENT_PANEL);
                url = null;
                try {
                    url = AttachmentUrlUtil.appendFileUrlSecureGuestParam(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(obj.get(F_FILE_ID)), UTF_8)));
                } catch (UnsupportedEncodingException e) {
                    log.error(e);
                }
                // URLs of one panel are joined by commas in row order, e.g. two rows in "p1" give
                // "url1,url2".
                String panelStr = ret.get(panel);
                if (null != panelStr) {
                    url = ret.get(panel) + "," + url;
                }
                ret.put(panel, url);
            }
        }

        return ret;
    }

    @ScriptDeprecated
    public static Set<Object> filterExistAttachmentByExport(String formId, Set<Object> pkIds) {
        // Maps the text form of each key to itself, with null mapped to an empty string, so the
        // result holds key text rather than the original objects.
        Map<String, String> pks = new HashMap<>(16);
        for (Object pk : pkIds) {
            String key = pk == null || pk instanceof String ? (String) pk : "" + pk;
            String value = null == pk ? "" : pk.toString();
            pks.put(key, value);
        }
        QFilter[] filters = {new QFilter(F_INTER_ID, QCP.in, pks.values()), new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        DynamicObjectCollection coll = QueryServiceHelper.query(AttachmentPanelEntityNumber, F_INTER_ID, filters);
        Set<Object> retData = new HashSet<>();
        String key;
        Object ret;
        // Each bill with at least one row adds its key text once, e.g. keys {101L, 102L} with rows
        // only for 101 return {"101"}.
        for (DynamicObject obj : coll) {
            key = obj.getString(F_INTER_ID);
            ret = pks.get(key);
            if (retData.contains(ret)) {
                continue;
            }
            retData.add(ret);
        }

        return retData;
    }

    @KSMethod
    @ScriptDeprecated
    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        // The key is turned to text first; a blank key returns an empty list without a query.
        pkId = pkId == null ? null : pkId instanceof String ? pkId : "" + pkId;
        List<Map<String, Object>> data = new ArrayList<>();
        if (StringUtils.isBlank(pkId) || pkId instanceof Long && ((Long) pkId) == 0) {
            return data;
        }
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter(F_INTER_ID, QCP.equals, pkId), new QFilter(F_BILL_TYPE, QCP.equals, formId)};
        // Unlike getAttachments, the raw stored path is returned as the URL, with no encoding or
        // access parameter, and all panels are included.
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, FNUMBER_ASC);
        if (dynColl != null && !dynColl.isEmpty()) {
            Map<String, Object> map;
            for (DynamicObject obj : dynColl) {
                map = new HashMap<>();
                map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                map.put("name", obj.get(F_ATTACHMENT_NAME));
                map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                map.put("uid", obj.get(FNUMBER));
                map.put("url", obj.get(F_FILE_ID));
                map.put("type", obj.get(FEXTNAME));
                map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                map.put(STATUS, SUCCESS);
                map.put(FATTACHMENT_PANEL, obj.get(FATTACHMENT_PANEL));
                Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                if (createdate != null) {
                    map.put(CREATE_DATE, createdate.getTime());
                }
                DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                if (creator != null) {
                    map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                }

                data.add(map);
            }
        }

        return data;
    }

    @KSMethod
    @ScriptDeprecated
    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String formId, Object[] pkIds, String attachKey) {
        List<String> attachBillPks = rebuildBillPkIds(pkIds);
        Map<String, List<Map<String, Object>>> datas = new HashMap<>();
        if (!attachBillPks.isEmpty()) {
            ORM orm = ORM.create();
            QFilter[] filters = {new QFilter(F_INTER_ID, QCP.in, attachBillPks),
                    new QFilter(F_BILL_TYPE, QCP.equals, formId), new QFilter(FATTACHMENT_PANEL, QCP.equals, attachKey)};
            boolean dragAtm = isDragAtm(formId, attachKey);
            DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, dragAtm ? FDRAGSEQ_ASC : FNUMBER_ASC);
            if (dynColl != null && !dynColl.isEmpty()) {
                for (DynamicObject obj : dynColl) {
                    Map<String, Object> map = new HashMap<>();
                    String billPkId = obj.getString(F_INTER_ID);
                    map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                    map.put("name", obj.get(F_ATTACHMENT_NAME));
                    map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                    map.put("uid", obj.get(FNUMBER));
                    map.put("url", obj.get(F_FILE_ID));
                    map.put("type", obj.get(FEXTNAME));
                    map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                    map.put(STATUS, SUCCESS);
                    map.put(FATTACHMENT_PANEL, obj.get(FATTACHMENT_PANEL));
                    map.put(BILL_PK_ID, billPkId);
                    Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                    if (createdate != null) {
                        map.put(CREATE_DATE, createdate.getTime());
                    }
                    DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                    if (creator != null) {
                        map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                    }
                    datas.computeIfAbsent(billPkId, k -> new ArrayList<>()).add(map);
                }
            }
        }

        return datas;
    }

    /**
     * 获取临时附件
     *
     * @param formId    表单标识
     * @param pageId    临时页面ID
     * @param attachKey 附件面板标识
     * @return 附件列表
     */
    @ScriptDeprecated
    public static List<Map<String, Object>> getTempAttachments(String formId, String pageId, String attachKey) {
        // Reads rows of an unsaved page; URLs are encoded and always get the guest parameter.
        List<Map<String, Object>> data = new ArrayList<>();
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter("FTEMPPAGEID", QCP.equals, pageId), new QFilter(F_BILL_TYPE, QCP.equals, formId),
                new QFilter(FATTACHMENT_PANEL, QCP.equals, attachKey)};
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, FNUMBER_ASC);
        if (dynColl != null && !dynColl.isEmpty()) {
            List<DynamicObject> upd = new ArrayList<>();
            Map<String, Object> map;
            for (DynamicObject obj : dynColl) {
                map = new HashMap<>();
                map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                map.put("name", obj.get(F_ATTACHMENT_NAME));
                map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                map.put("uid", obj.get(FNUMBER));
                try {
                    map.put("url", AttachmentUrlUtil.appendFileUrlSecureGuestParam(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(obj.get(F_FILE_ID)), UTF_8))));
                } catch (UnsupportedEncodingException e) {
                    log.error(e);
                }
                map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                map.put(STATUS, SUCCESS);
                Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                if (createdate != null) {
                    map.put(CREATE_DATE, createdate.getTime());
                    //补齐时间戳转String参数
                    String createTimeStr = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone()).format(new Date(createdate.getTime()));
                    map.put("createtimestr", createTimeStr);
                }
                DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                if (creator != null) {
                    map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                }
                Object attachmentKey = obj.get(FATTACHMENT_PANEL);
                // Rows with no panel key are filled in with the requested one and written back
                // after the loop, as in getAttachments.
                if (StringUtils.isBlank(attachmentKey)) {
                    obj.set(FATTACHMENT_PANEL, attachKey);
                    upd.add(obj);
                }
                map.put(FATTACHMENT_PANEL, attachKey);

                data.add(map);
            }
            if (!upd.isEmpty()) {
                orm.update(upd);
            }
        }
        return data;
    }


    @ScriptDeprecated
    public static void mark(String uid, String description) {
        // Finds the row by uid alone.
        mark(uid, description, null);
    }

    /**
     * A non-blank attPkId selects by primary key and must parse as a long; otherwise the uid is
     * used, and only the first matching row is changed.
     */
    public static void mark(String uid, String description, String attPkId) {
        ORM orm = ORM.create();
        DynamicObjectCollection dynColl;
        QFilter[] filters;
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{new QFilter("fnumber", QCP.equals, uid)};
        } else {
            Long pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{new QFilter("id", QCP.equals, pkId)};
        }
        dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl != null && !dynColl.isEmpty()) {
            DynamicObject dyn = dynColl.get(0);
            dyn.set(FDESCRIPTION, description);
            orm.update(dyn);
        }
    }

    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }

    /**
     * Only the attachment name changes; the alias name and the extension keep their old values.
     */
    public static void rename(String uid, String name, String attPkId) {
        ORM orm = ORM.create();
        DynamicObjectCollection dynColl;
        QFilter[] filters;
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{new QFilter("fnumber", QCP.equals, uid)};
        } else {
            Long pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{new QFilter("id", QCP.equals, pkId)};
        }
        dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl != null && !dynColl.isEmpty()) {
            DynamicObject dyn = dynColl.get(0);
            dyn.set(F_ATTACHMENT_NAME, name);
            orm.update(dyn);
        }
    }
    /**
     * Only entries whose attPkId is a Long and whose dragseq is an Integer are kept, e.g. an
     * attPkId given as Integer 5 is skipped; for a repeated id the last entry wins.
     */
    @ScriptDeprecated
    public static void saveDragSeq(List<Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        Map<Long, Integer> tmpMap  = new HashMap<>(data.size());
        for(Map<String, Object> datum : data) {
            if (datum.get("attPkId") == null || !(datum.get("attPkId") instanceof Long)) {
                continue;
            }
            if (datum.get(DRAGSEQ) == null || !(datum.get(DRAGSEQ) instanceof Integer)) {
                continue;
            }
            tmpMap.put((Long) datum.get("attPkId"), (Integer) datum.get(DRAGSEQ));
        }

        if (MapUtils.isEmpty(tmpMap)) {
            return;
        }

        Long[] pks = tmpMap.keySet().toArray(new Long[0]);
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        // Loads just id and dragseq for the listed rows, sets the new sequences and writes them
        // back in one update.
        Map<Object, DynamicObject> toUpdateDynMap = BusinessDataServiceHelper.loadFromCache(
                AttachmentPanelEntityNumber, "id,dragseq", new QFilter[]{qFilter});
        toUpdateDynMap.forEach((k, v) -> {
            Integer dragSeq = tmpMap.get(k);
            v.set(DRAGSEQ, dragSeq);
        });
        DynamicObject[] toUpdateDynArr = toUpdateDynMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.update(toUpdateDynArr);

    }
    @ScriptDeprecated
    public static DynamicObject getAttCreatorByUID(String uid) {
        // Returns the whole cached row for the uid, not just its creator, or null when none
        // matches.
        QFilter[] filters = {new QFilter("fnumber", QCP.equals, uid)};
        return BusinessDataServiceHelper.loadSingleFromCache(AttachmentPanelEntityNumber, filters);
    }
    @ScriptDeprecated
    public static AttachmentDto getAttachmentInfoByAttPk(Object pkId) {
        // A missing row gives an empty AttachmentDto instead of null, so callers must check its
        // fields.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, AttachmentPanelEntityNumber);
        if (dynamicObject == null) {
            return new AttachmentDto();
        }
        AttachmentDto attachmentDto = new AttachmentDto();
        attachmentDto.setAttPk(pkId);
        attachmentDto.setAttachmentType(AttachmentType.attachmentpanel);
        attachmentDto.setCreateTime(dynamicObject.getDate("fcreatetime"));
        attachmentDto.setFilename(dynamicObject.getString("fattachmentname"));
        attachmentDto.setSize(dynamicObject.getInt("fattachmentsize"));
        Object userId = dynamicObject.get("FCREATEMEN");
        attachmentDto.setCreateUserId(userId == null?"":userId.toString());
        attachmentDto.setResourcePath(dynamicObject.getString("FFileId"));
        return attachmentDto;
    }
    /**
     * 生成上传文件唯一标识 rc-upload-6006771502130455552
     * */
    public static String generateUid(){
        // Builds a uid in the "rc-upload-" plus generated long id form shown above.
        return "rc-upload-" + ID.genLongId();
    }

    /**
     * 获取当前业务单据自定义附件
     * 附件 URL 地址必须使用本函数生成，直接访问会被拦截
     *
     * @param disposableUrlParam 请求附件URL的参数对象
     * @return 附件URL
     */
    @ScriptDeprecated
    public static String genCustomAttachUrl(DisposableUrlParam disposableUrlParam) {
        // Delegates URL generation to AttachmentUrlUtil.
        return AttachmentUrlUtil.genCustomAttachUrl(disposableUrlParam);
    }

    /**
     * 获取当前业务单据自定义附件
     * 附件 URL 地址必须使用本函数生成，直接访问会被拦截
     *
     * @param disposableUrlParam 请求附件URL的参数对象
     * @return 附件URL
     */
    @Deprecated
    @ScriptDeprecated
    public static String genCustomAttachUrl(kd.bos.attachment.DisposableUrlParam disposableUrlParam) {
        // The older type extends kd.bos.mservice.attachment.DisposableUrlParam, so the cast only
        // selects the newer overload.
        return genCustomAttachUrl((DisposableUrlParam) disposableUrlParam);
    }

    /**
     * 解析URL地址
     *
     * @param url url
     * @return 如果为临时配置key地址，返回配置请求参数
     */
    @ScriptDeprecated
    public static Map<String, String> parseUrl(String url) {
        // Delegates to AttachmentUrlUtil; saveTempToFileService reads configKey and id from the
        // returned map.
        return AttachmentUrlUtil.parseUrl(url);
    }
}
