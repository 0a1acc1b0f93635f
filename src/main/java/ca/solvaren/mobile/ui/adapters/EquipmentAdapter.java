/*
 * Lists equipment and equipment types for a user, with the rows and button actions chosen by the
 * current Mode. A caller sets a mode, which empties the list, then feeds items through addItem,
 * which enforces the types the mode allows and, in PERSONAL mode, keeps only items checked out to
 * userID. getView picks one of four row layouts from the item's class and the mode, and checkout
 * or return buttons report back through the EquipmentListActionListener. Observer registration is
 * kept in this class's own list, and every add or clear notifies it.
 */
package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.EquipmentType;
import ca.solvaren.mobile.local.obj.Listable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class EquipmentAdapter extends BaseAdapter {
	private List<Listable> listItems;
	private List<DataSetObserver> observers;
	
	/**
	 * User whose checked-out equipment PERSONAL mode keeps.
	 */
	private int userID;
	private EquipmentListActionListener listener;
	/**
	 * Starts as DEFAULT, in which addItem throws, so the list stays empty until setMode picks
	 * PERSONAL or ALL.
	 */
	private Mode mode;
	
	public EquipmentAdapter(int userID, EquipmentListActionListener listener) {
		super();

		this.userID = userID;
		this.listener = listener;
		listItems = new ArrayList<Listable>();
		observers = new LinkedList<DataSetObserver>();
		mode = Mode.DEFAULT;
	}

	public void setMode(Mode mode) {
		// Clearing first means items accepted under the old mode's rules never show under the new
		// mode's layouts; observers see the empty list before the mode changes.
		this.clearItems();
		this.mode = mode;
	}
	
	public void addItem(Listable item) {
		switch(mode) {
		case PERSONAL:
			if(!(item instanceof Equipment))
				throw new IllegalArgumentException("Invalid item type for this mode!");
			Equipment equip = (Equipment)item;
			// An item passes only when it is not available and its user ID equals userID; others
			// are dropped silently with no notification. For example, with userID 7 an unavailable
			// item held by user 7 is added, while one held by user 3 is not.
			if(!equip.isAvailable() && equip.getUserId() == userID) {
				listItems.add(item);

				this.notifyObservers();
			}
			break;
		case ALL:
			// ALL mode accepts both single pieces of equipment and type summaries, so one list can
			// mix the two row kinds.
			if(!(item instanceof Equipment) && !(item instanceof EquipmentType))
				throw new IllegalArgumentException("Invalid item type for this mode!");
			listItems.add(item);
			
			this.notifyObservers();
			break;
		default:
			throw new IllegalStateException("Mode not specified for adapter!");
		}
	}
	
	public void clearItems() {
		listItems.clear();
		this.notifyObservers();
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the ID, so IDs shift when items are cleared and re-added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Listable item = (Listable)this.getItem(position);
		
		// Equipment rows depend on mode: PERSONAL gives a return button, while ALL gives a
		// checkout button when the item is available and an owner line otherwise. EquipmentType
		// rows look the same in every mode.
		if(item instanceof Equipment) {
			Equipment equip = (Equipment)item;
			if(mode == Mode.PERSONAL)
				return getPersonalEquipmentView(equip, convertView, parent);
			if(mode == Mode.ALL) {
				if(equip.isAvailable())
					return getAvailableEquipmentView(equip, convertView, parent);
				return getTakenEquipmentView(equip, convertView, parent);
			}
		}
		
		if(item instanceof EquipmentType) {
			EquipmentType etype = (EquipmentType)item;
			return getEquipmentTypeView(etype, convertView, parent);
		}
		
		return null;
	}

	private View getPersonalEquipmentView(final Equipment equip, View convertView, ViewGroup parent) {
		Context c = parent.getContext();
		View view = LayoutInflater.from(c).inflate(R.layout.equipment_list_item_button, parent, false);
		
		TextView tv_name = (TextView) view.findViewById(R.id.equip_name);
		ImageButton ib_check = (ImageButton) view.findViewById(R.id.equip_button);
		
		tv_name.setText(equip.getName());
		ib_check.setImageDrawable(c.getResources().getDrawable(R.drawable.button_checkin));
		ib_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The equipment object captured for this row is passed with the RETURN action so
				// the listener knows which item to check in.
				listener.onEquipmentAction(ActionType.RETURN, equip);
			}
		});
		
		return view;
	}
	
	private View getAvailableEquipmentView(final Equipment equip, View convertView, ViewGroup parent) {
		Context c = parent.getContext();
		View view = LayoutInflater.from(c).inflate(R.layout.equipment_list_item_button, parent, false);
		
		TextView tv_name = (TextView) view.findViewById(R.id.equip_name);
		ImageButton ib_check = (ImageButton) view.findViewById(R.id.equip_button);
		
		tv_name.setText(equip.getName());
		ib_check.setImageDrawable(c.getResources().getDrawable(R.drawable.button_checkout));
		ib_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Works like the personal row but reports CHECKOUT, since only available equipment
				// reaches this row.
				listener.onEquipmentAction(ActionType.CHECKOUT, equip);
			}
		});
		
		return view;
	}
	
	private View getTakenEquipmentView(Equipment equip, View convertView, ViewGroup parent) {
		Context c = parent.getContext();
		View view = LayoutInflater.from(c).inflate(R.layout.equipment_list_item_ref, parent, false);
		
		TextView tv_name = (TextView) view.findViewById(R.id.equip_name);
		TextView tv_ref = (TextView) view.findViewById(R.id.equip_ref);
		
		tv_name.setText(equip.getName());
		// Chooses the user or job wording by owner kind and fills the owner's name into that
		// string's format argument.
		tv_ref.setText(c.getString((equip.isOwnerAUser() ? R.string.checked_out_user : R.string.checked_out_job), equip.getOwnerName()));
		
		return view;
	}
	
	private View getEquipmentTypeView(EquipmentType etype, View convertView, ViewGroup parent) {
		Context c = parent.getContext();
		View view = LayoutInflater.from(c).inflate(R.layout.equipment_type_list_item, parent, false);
		
		TextView tv_name = (TextView) view.findViewById(R.id.type_name);
		TextView tv_avail = (TextView) view.findViewById(R.id.available_label);
		TextView tv_total = (TextView) view.findViewById(R.id.total_label);
		
		tv_name.setText(etype.getName());
		// Both counts are passed as format arguments to their string resources.
		tv_avail.setText(c.getString(R.string.equipment_available, etype.getAvailableCount()));
		tv_total.setText(c.getString(R.string.equipment_total, etype.getTotalCount()));
		
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Duplicate registration is ignored, so each observer gets one onChanged per change.
		if(!observers.contains(observer))
			observers.add(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
	
	private void notifyObservers() {
		for(DataSetObserver observer : observers)
			observer.onChanged();
	}
	
	public static enum Mode {
		/**
		 * General mode, no functions available
		 */
		DEFAULT,
		/**
		 * Shows what equipment the user has checked out from the chosen job site
		 */
		PERSONAL,
		/**
		 * Shows equipment checked out by all users; available equipment shown by type
		 */
		ALL
	}
	
	public interface EquipmentListActionListener {
		public void onEquipmentAction(ActionType action, Object data);
	}
	
	public static enum ActionType {
		CHECKOUT,
		RETURN,
		VIEW_OWNER
	}
}
