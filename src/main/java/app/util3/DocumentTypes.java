/*
 * Maps document MIME subtypes to an icon and a name resource. getTypeInfo lower-cases the subtype
 * before the lookup and returns null for any subtype not listed.
 */
package app.util3;

import com.netlive.pbx.R;

import java.util.HashMap;
import java.util.Map;

public class DocumentTypes {

    public static class DocumentType {
        public final int iconRes;
        public final int nameRes;

        public DocumentType(int iconRes, int nameRes) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public int getNameRes() {
            return this.nameRes;
        }
    }
    /**
     * Keys are subtypes only, without the "application/" prefix. The legacy and the Office Open
     * XML subtype of each office format share one icon and name.
     */
    public static final Map<String, DocumentType> TYPES;

    static {
        TYPES = new HashMap<>();
        TYPES.put("vnd.ms-excel", new DocumentType(R.drawable.ic_excel, R.string.document_type_excel));
        TYPES.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", new DocumentType(R.drawable.ic_excel, R.string.document_type_excel));
        TYPES.put("vnd.ms-powerpoint", new DocumentType(R.drawable.ic_powerpoint, R.string.document_type_ppt));
        TYPES.put("vnd.openxmlformats-officedocument.presentationml.presentation", new DocumentType(R.drawable.ic_powerpoint, R.string.document_type_ppt));
        TYPES.put("msword", new DocumentType(R.drawable.ic_word, R.string.document_type_word));
        TYPES.put("vnd.openxmlformats-officedocument.wordprocessingml.document", new DocumentType(R.drawable.ic_word, R.string.document_type_word));
        TYPES.put("pdf", new DocumentType(R.drawable.ic_doc, R.string.document_type_pdf));
    }

    public static DocumentType getTypeInfo(String mimeSubType) {
        // For example "PDF" becomes "pdf" and matches, but a full type such as "application/pdf"
        // matches no key.
        return TYPES.get(mimeSubType.toLowerCase());
    }
}
