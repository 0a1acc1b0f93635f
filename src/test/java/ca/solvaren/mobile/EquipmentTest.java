package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ca.solvaren.mobile.fragments.equipment.EquipmentListFragment;

public class EquipmentTest extends AppTestCase {

	@Test
	public void browse() {
		MainActivity main = login("sam", "sam-pass");
		main.findViewById(R.id.button_tools).performClick();
		waitFor("tools list", () -> currentFragment(main) instanceof EquipmentListFragment
				&& main.findViewById(R.id.equip_list) != null);
		System.out.println("ROWS " + rows(main));
	}

	private static List<String> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.equip_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.equip_name);
			if (name == null)
				name = row.findViewById(R.id.type_name);
			out.add(String.valueOf(name.getText()));
		}
		return out;
	}
}
