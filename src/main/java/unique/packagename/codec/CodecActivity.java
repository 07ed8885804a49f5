/*
 * Settings screen that lists the codecs of one type, lets the user reorder them by dragging, and
 * toggles each with a checkbox. onCreate loads codecs through CodecSettings, keeps those of the
 * type named in the Intent, and passes them to CodecAdapter through a CodecSection. Edits go
 * straight into the shared Codec constants: the checkbox listener sets mIsEnable and a drop
 * rewrites mPriority. onDestroy saves each codec as its priority, negated when the codec is
 * disabled, and replaces the store's list with all codecs sorted by priority.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui.BaseFragmentActivity;

import codec.CodecSettings;

import app.core.widget.draglist.DragSortController;
import unique.packagename.widget.draglist.DragSortListView;

public class CodecActivity extends BaseFragmentActivity
{
	public CodecSettings codecStore;
    /**
     * The type is sent as its enum name and read back with Codec.TYPE.valueOf in onCreate, which
     * throws if the extra is missing.
     */
    public static void startForType( Context context, Codec.TYPE type) {
		Intent i = new Intent( context, CodecActivity.class );
		i.putExtra( "codecs_type", type.name() );
		context.startActivity( i );
	}


	public static DragSortListView getListView( CodecActivity activity )
	{
		return (DragSortListView)activity.findViewById( android.R.id.list );
	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.codecs_list );

		DragSortListView lv = getListView( this );

		// Drags start from the codec_drag_handle view. The controller serves as both the
		// float-view manager and the touch listener.
		DragSortController controller = new CodecDragController( lv );
		controller.mDragHandleId = R.id.codec_drag_handle;
		lv.setFloatViewManager( controller );
		lv.setOnTouchListener( controller );

		codecStore = new CodecSettings();
		final  Codec.TYPE type = Codec.TYPE.valueOf( getIntent().getStringExtra( "codecs_type" ) );
		List<Codec> allCodecs = codecStore.loadCodecs( this );

		List<Codec> codecs = new ArrayList<>( allCodecs.size() );
		for( Codec codec : allCodecs )
		{
			if( codec.mType == type )
			{
				codecs.add( codec );
			}
		}

		// CodecSection keeps a snapshot of these codecs' priorities in list order.
		CodecSection section = new CodecSection( codecs );

		CodecAdapter adapter = new CodecAdapter( this, section );
		getListView( this ).setAdapter( adapter );

		switch( type )
		{
			case AUDIO:
				setTitle( R.string.settings_key_audio_codecs );
				break;
			case VIDEO:
				setTitle( R.string.settings_key_video_codecs );
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		// clear() removes stale keys before every constant is written, including codecs of the
		// other type that this screen did not show.
		SharedPreferences p = getSharedPreferences( codecStore.getPrefsName( this ), MODE_PRIVATE );
		SharedPreferences.Editor edit = p.edit().clear();

		for( Codec codec : Codec.values() )
		{
			if( codec.isEnable() )
			{
				edit.putInt( codec.name(), codec.mPriority );

			}
			else
			{
				// A disabled codec is stored with a negated priority, e.g. a disabled G722 at
				// priority 3 is saved as -3.
				edit.putInt( codec.name(), -codec.mPriority );
			}
		}
		// commit writes synchronously, before the activity is torn down.
		edit.commit();

		// The store's list is rebuilt from all constants in priority order, matching the values
		// just saved.
		codecStore.codecs = Arrays.asList( Codec.values() );
		Collections.sort( codecStore.codecs, new CodecSettings.PriorityComparator() );

		super.onDestroy();
	}

	@Override
	public Fragment getFragment()
	{
		return null;
	}


	/**
	 * Holds the shown codecs and the priority values they had when created. drop hands these same
	 * values out again by position, so reordering only permutes the existing priorities.
	 */
	public static class CodecSection
	{
		public int[] priorities;
		public List<Codec> codecs;


		public CodecSection( List<Codec> codecs )
		{
			this.codecs = codecs;
			priorities = new int[codecs.size()];
			for( int i = 0; i < priorities.length; i++ )
			{
				priorities[i] = codecs.get( i ).mPriority;
			}
		}

		@Override
		public String toString()
		{
			return String.format( "Section codecs:%d", codecs.size() );
		}
	}


	/**
	 * Reads from section.codecs instead of ArrayAdapter's own storage, so getItem, getCount and
	 * getView all go through the section. It also acts as the list's DropListener.
	 */
	public static class CodecAdapter extends ArrayAdapter
			implements DragSortListView.DropListener
	{
		public CodecSection section;
		public Context context;
		public LayoutInflater inflater;



		public CodecAdapter( Context context, CodecSection section )
		{
			super( context, R.layout.codecs_list_item );
			this.context = context;
			this.section = section;
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public Object getItem( int position )
		{
			return section.codecs.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return section.codecs.size();
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		public Codec getCodec( int position )
		{
			return section.codecs.get( position );
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A recycled row keeps its holder in the view tag, so the views and the listener are
			// created only for new rows.
			CodecViewHolder holder = null;
			if( convertView != null )
			{
				holder = (CodecViewHolder)convertView.getTag();
			}
			else
			{
				holder = new CodecViewHolder();
				convertView = inflater.inflate( R.layout.codecs_list_item, parent, false );
				holder.nameView = (TextView)convertView.findViewById( R.id.codec_name );
				holder.enabledBox = (CheckBox)convertView.findViewById( R.id.codec_enabled );

				holder.listener = new CodecCheckListener();
				holder.enabledBox.setOnCheckedChangeListener( holder.listener );

				convertView.setTag( holder );
			}

			Codec codec = getCodec( position );
			holder.nameView.setText( context.getString( codec.mTitleId) );

			// The listener is detached before setChecked so that a recycled row does not write
			// this codec's state into the codec it showed before. It is then attached to the new
			// codec.
			holder.listener.setCodec( null );
			holder.enabledBox.setChecked( codec.isEnable() );
			holder.listener.setCodec( codec );

			return convertView;
		}

		/**
		 * Moves the dragged codec, then reassigns the saved priorities by position. For example,
		 * moving index 2 to 0 in a list [PCMU 4, PCMA 5, ISAC 6] gives [ISAC 4, PCMU 5, PCMA 6].
		 */
		public void drop( int oldPosition, int newPosition )
		{
			String.format( "CodecsActivity drop %d->%d", oldPosition, newPosition );
			if( oldPosition != newPosition )
			{
				section.codecs.add( newPosition, section.codecs.remove( oldPosition ) );
				for( int i = 0; i < section.priorities.length; i++ )
				{
					section.codecs.get( i ).mPriority = section.priorities[i];
				}

				// Redraws the rows so they show the new order.
				notifyDataSetChanged();
			}
		}

		/**
		 * Writes checkbox changes into the bound codec. While the codec is null, changes are
		 * ignored, which getView relies on when rebinding a row.
		 */
		public static class CodecCheckListener
				implements CompoundButton.OnCheckedChangeListener
		{
			public Codec codec;

			public void setCodec( Codec codec )
			{
				this.codec = codec;
			}

			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				if( codec != null )
				{
					codec.mIsEnable = isChecked;
				}
			}
		}

		public static class CodecViewHolder
		{
			public TextView nameView;
			public CheckBox enabledBox;
			public CodecCheckListener listener;
		}


	}

	public class CodecDragController extends DragSortController
	{
		public DragSortListView listView;

		/**
		 * The zero arguments go to DragSortController unchanged. Removal is turned off, so rows
		 * can only be reordered.
		 */
		public CodecDragController( DragSortListView listView )
		{
			super( listView, 0, 0, 0, 0, 0 );

			this.listView = listView;
			mRemoveEnabled = false;
		}

		// Drag starts only when the handle is touched outside the left third of the list
		@Override
		public int startDragPosition( MotionEvent ev )
		{
			int pointX = (int)ev.getX();
			// viewIdHitPosition returns the row whose drag handle was hit, and -1 means no drag.
			// On a 900px-wide list the cutoff is 300, so a touch at x=300 is refused and one at
			// x=301 is accepted.
			int position = viewIdHitPosition( ev, mDragHandleId );
			int vw = listView.getWidth();
			int left = vw/3;
			if( pointX > left )
			{
				return position;
			}
			else
			{
				return -1;
			}
		}
	}
}
