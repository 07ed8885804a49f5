/*
 * Lists the audio and video codecs whose order and enabled state the settings screen edits. Each
 * has a type, a preference title resource, and mutable priority and enabled fields; enum constants
 * are single shared objects, so these fields hold one value per constant.
 */
package unique.packagename.codec;

import com.netlive.pbx.R;

public enum Codec
{
    OPUS( TYPE.AUDIO, R.string.settings_key_OPUS ),
    G729( TYPE.AUDIO, R.string.settings_key_G729 ),
    G722( TYPE.AUDIO, R.string.settings_key_G722 ),
    PCMU( TYPE.AUDIO, R.string.settings_key_PCMU_8000 ),
    PCMA( TYPE.AUDIO, R.string.settings_key_PCMA_8000 ),
    ISAC( TYPE.AUDIO, R.string.settings_key_ISAC ),

    VP8( TYPE.VIDEO, R.string.settings_key_VP8 ),
    H264( TYPE.VIDEO, R.string.settings_key_H264_90000 );

    public enum TYPE
    {
        AUDIO,
        VIDEO
    }

    public int mPriority;
    public boolean mIsEnable = true;
    public TYPE mType;
    public int mTitleId;

    Codec( TYPE type, int titleId )
    {
        // The default priority follows declaration order starting at 1, e.g. OPUS 1, ISAC 6, H264
        // 8.
        this.mPriority = this.ordinal() + 1;
        this.mType = type;
        this.mTitleId = titleId;
    }

    public boolean isEnable()
    {
        return mIsEnable;
    }


    @Override
    public String toString()
    {
        return String.format( "Codec %s: %s  enable:%b priority:%d", mType, name(), mIsEnable, mPriority );
    }

}
