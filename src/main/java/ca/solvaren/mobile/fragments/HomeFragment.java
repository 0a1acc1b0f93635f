package ca.solvaren.mobile.fragments;

import android.app.AlertDialog;
import android.view.View;

import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.equipment.EquipmentListFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;

/**
 * Home screen, the bottom of every fragment stack. It opens the screens the drawer does not list:
 * the time clock, receipts, tools and vehicles.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

	public HomeFragment(){
	}

	@Override
	protected void refresh() {
		setContentView(R.layout.fragment_home);

		View root_view = getView();
		// Null when the view is gone. setContentView skipped its work then as well.
		if(root_view == null)
			return;

		// The drawer button follows the setting toggled in Settings. It is read on every refresh,
		// so coming back from Settings shows the new choice.
		View menu_button = root_view.findViewById(R.id.button_menu);
		menu_button.setVisibility(PreferenceUtils.should_show_menu_button(getActivity()) ? View.VISIBLE : View.GONE);
		// The listener is set even while the button is hidden, so the button works once the
		// setting shows it.
		menu_button.setOnClickListener(this);

		// Listeners are set again on each refresh because setContentView replaced every view.
		root_view.findViewById(R.id.button_clock).setOnClickListener(this);
		root_view.findViewById(R.id.button_receipt).setOnClickListener(this);
		root_view.findViewById(R.id.button_tools).setOnClickListener(this);
		root_view.findViewById(R.id.button_vehicles).setOnClickListener(this);

		// The welcome is marked seen as soon as it shows, so a refresh while it is open does not
		// stack a second one. Clearing the user preferences (login, logout) shows it again.
		if(!PreferenceUtils.has_seen_welcome(getActivity())){
			PreferenceUtils.set_seen_welcome(getActivity(), true);
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.welcome_title)
					.setMessage(R.string.welcome_message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_menu:
				((MainActivity) getActivity()).toggleDrawer();
				break;

			case R.id.button_clock:
				launchFragment(new ClockFragment());
				break;

			case R.id.button_receipt:
				launchFragment(new ReceiptFragment());
				break;

			case R.id.button_tools:
				launchEquipmentList(1);
				break;

			case R.id.button_vehicles:
				launchEquipmentList(2);
				break;
		}
	}

	/**
	 * Opens the equipment list for a base type, 1 for tools and 2 for vehicles, the same way
	 * MainActivity builds it for a trip notification.
	 */
	private void launchEquipmentList(int base_type){
		EquipmentListFragment efl = new EquipmentListFragment();
		// The type is set before launching, so it is already there when the list's own refresh
		// runs.
		efl.setEquipmentBaseType(base_type);
		launchFragment(efl);
	}
}
