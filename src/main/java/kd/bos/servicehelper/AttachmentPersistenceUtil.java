package kd.bos.servicehelper;

import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;
import kd.bos.util.FileNameUtils;

/**
 * Storage paths of temp files moved into the file service: tenant, account, the owner's ids, a
 * random folder and the file name with the symbols of replaceSpeSymbol replaced, e.g.
 * "/t1/a1/app/form/panel/1001/&lt;uuid&gt;/a_b.txt" for "a+b.txt".
 */
public class AttachmentPersistenceUtil {

    /**
     * Path of a panel attachment of a bill.
     */
    public static String getAttachmentPath(String appId, String formId, String attachKey, Object pkId, String fileName) {
        return buildPath(fileName, appId, formId, attachKey, pkId);
    }

    /**
     * Path of an attachment-field file, under the attachment's own pk.
     */
    public static String generateAttachmentFieldPath(AttachmentFieldSaveDto dto) {
        return buildPath(dto.getFileName(), dto.getAppId(), dto.getFormId(), dto.getAttKey(), dto.getAttPk());
    }

    /**
     * A mock temp entry (configKey tempfile.mock) names a file already in storage by its path; that
     * path is the result.
     */
    public static String dealMockUrl(FileService service, String id) {
        return id;
    }

    private static String buildPath(String fileName, Object... ids) {
        String owner = Stream.of(ids).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining("/"));
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                owner, uuid + "/" + AttachmentServiceHelper.replaceSpeSymbol(fileName));
    }
}
