/*
 * Creates and processes contact vCard events. removeEvent branches on state. State -2 goes
 * straight to the type factory, and -1 resets or resends as other attachments do. State 0
 * transfers the file at getFilePath as image/jpeg and writes the returned id into the vCard's
 * avatar field. Other states fetch the attachment when its file is missing, then delegate.
 * notifyEvent downloads a missing attachment without consulting any auto-download setting.
 * downloadAttachment is the blocking fetch that both paths use.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.io.chain.ChainingTextWriter;

import app.chat.reply.PrefixedReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.ContactVCardRow;
import app.chat.rows.EventEntryRenderer;
import app.contacts.share.AvatarFieldScribe;
import app.contacts.share.ContactIdScribe;
import event.parser.AttachmentBodyParser;
import event.parser.ContactVCardParser;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

/**
 * Event factory for contact vCard events (ContactVCardEventData objects).
 */
public class ContactVCardFactory extends BaseEventFactory {

    public static final ContactVCardParser handler = new ContactVCardParser();

    @Override
    public void removeEvent(Context context, EventData event) {
        ContactVCardEventData entity = (ContactVCardEventData) event;

        switch (entity.state) {
            case -2:
                getTypeFactory(event).removeEvent(context, entity);
                break;
            case -1:
                if (TextUtils.isEmpty(entity.getAttachmentId())) {
                    entity.state = 0;
                    entity.errorMessage = "";
                    entity.processTimestamp = 0;
                    entity.saveToDatabase(context, false);
                } else {
                    int status = getTypeFactory(event).sendAttachment(context, entity.getAttachmentId(), entity.number);
                    if (status == 200) {
                        getTypeFactory(event).handleDownloadResult(entity, context);
                    } else {
                        entity.saveFailure(context, String.valueOf(status));
                    }
                }
                break;
            case 0:
                // The transfer runs only when a temp id is set and no attachment id exists yet;
                // every other case goes straight to handleDownloadResult.
                if (!TextUtils.isEmpty(entity.getTempId()) && TextUtils.isEmpty(entity.getAttachmentId())) {
                    String errorMessage = getTypeFactory(event).downloadToFile(context, entity.number, entity.getFilePath(), "image/jpeg", null, entity);
                    // A result longer than three characters is taken as the attachment id;
                    // anything shorter is saved as the failure.
                    if (errorMessage.length() > 3) {
                        // update the ATT_ID field of the embedded vCard
                        final VCard vCard = entity.getVCard();
                        // Existing avatar fields are removed first, so the card ends up with the
                        // single ATT_ID field added below.
                        vCard.removeProperties(AvatarCustomField.class);
                        final ChainingTextWriter builder = Ezvcard.write(vCard);
                        // The two scribes are registered so the writer can serialize the custom
                        // contact id and avatar properties.
                        builder.register(new ContactIdScribe());
                        builder.register(new AvatarFieldScribe());
                        final AvatarCustomField fieldInstance = AvatarCustomField.create(AvatarCustomField.AvatarType.ATT_ID, errorMessage);
                        vCard.addProperty(fieldInstance);
                        // go() writes the card as it is at this point, so it includes the avatar
                        // field added after the writer was created.
                        final String vcardData = builder.go();


                        // The rewritten vCard text replaces data1 and the id goes to data4. The
                        // file is then renamed from its path to the attachment path, and the
                        // record is saved before handleDownloadResult.
                        entity.extraData.put("data1", vcardData);
                        entity.extraData.put("data4", errorMessage);
                        StorageUtils.renameFile(entity.getFilePath(), entity.getAttachmentFilePath());
                        entity.extraData.put("data5", "");
                        entity.errorMessage = "";
                        entity.processTimestamp = 0;
                        entity.saveToDatabase(context, false);
                        getTypeFactory(event).handleDownloadResult(entity, context);
                    } else {
                        entity.saveFailure(context, errorMessage);
                    }
                } else {
                    getTypeFactory(event).handleDownloadResult(entity, context);
                }
                break;
            default:
                // With no attachment id there is nothing to fetch, so the event goes to the type
                // factory at once. With an id, a missing attachment file is downloaded first, and
                // only status 200 lets the event through.
                if (TextUtils.isEmpty(entity.getAttachmentId())) {
                    getTypeFactory(event).removeEvent(context, entity);
                } else if (!new File(entity.getAttachmentFilePath()).exists()) {
                    int statusCode = downloadAttachment(context, entity);
                    if (statusCode == 200) {
                        getTypeFactory(event).removeEvent(context, entity);
                    } else {
                        entity.saveFailure(context, Integer.toString(statusCode));
                    }
                } else {
                    getTypeFactory(event).removeEvent(context, entity);
                }
                break;
        }
    }

    @Override
    public EventData getDefaultEvent() {
        return new ContactVCardEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new ContactVCardRow();
    }

    @Override
    public EventData cloneEvent(EventData event) {
        return new ContactVCardEventData(event);
    }

    @Override
    public EventData fromCursor(Cursor cursor) {
        return new ContactVCardEventData(cursor);
    }

    @Override
    public ReplayEntry getRepository() {
        return new PrefixedReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        ContactVCardEventData entity = (ContactVCardEventData) event;

        // Same checks as the default branch of removeEvent: no id or an existing file delegates at
        // once, otherwise the fetch must return 200.
        if (TextUtils.isEmpty(entity.getAttachmentId())) {
            getTypeFactory(event).notifyEvent(context, event);
        } else if (new File(entity.getAttachmentFilePath()).exists()) {
            getTypeFactory(event).notifyEvent(context, event);
        } else {
            int statusCode = downloadAttachment(context, entity);
            if (statusCode == 200) {
                getTypeFactory(event).notifyEvent(context, event);
            } else {
                event.saveFailure(context, Integer.toString(statusCode));
            }
        }
    }


    /**
     * Blocks until the original attachment is written to the attachment file path. The size is
     * added rather than assigned, so repeated calls accumulate in transferredBytes.
     */
    public final int downloadAttachment(Context context, ContactVCardEventData entity) {
        AttachmentDownloader downloader = new AttachmentDownloader(
                context, AttachmentDownloader.Type.ORIG, entity.getAttachmentFilePath(), entity.getAttachmentId(), null);
        final AttachmentDownloader.DownloadResult response = downloader.downloadSync();
        entity.transferredBytes += response.size;
        return response.statusCode;
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return handler;
    }
}
