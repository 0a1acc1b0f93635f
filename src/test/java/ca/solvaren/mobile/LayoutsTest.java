/*
 * Checks the layouts listed in LOOKUPS against the app. The set of layout names must equal the
 * R.layout names found by scanning the Java sources. Each layout is inflated against a throwaway
 * FrameLayout, and every listed id is found and type-checked. Entries split on ':' into a lookup
 * path and an optional type, and the path splits on '/' into nested lookups. Type names resolve by
 * trying each package in PACKAGES in order.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Every layout the code names inflates, and holds each id the code looks up in it, with the type
 * the code casts it to. "^Type" is the type the code casts the layout's root to, "a/b" an id
 * looked up inside view a, and a bare id one only used as a View.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Each row is the layout name and then its lookups, separated by single spaces. Rows are keyed
	 * by name into a TreeMap, so a repeated name replaces the earlier row rather than failing, and
	 * row order doesn't matter.
	 */
	private static final String[] LOOKUPS = {
		"activity_equipment_list title:TextView equip_your:TextView equip_all:TextView action_bar_full:TextView button_scan equip_list:ListView no_label:TextView shadow",
		"activity_job_notes no_notes button_add:ImageButton list_notes:ListView shadow",
		"activity_login input_username:EditText input_password:EditText check_remember:CheckBox button_login:TextView button_settings:Button",
		"activity_news news_list:LinearLayout no_news",
		"activity_people title:TextView button_search:ImageButton search_bar:EditText sort_bar people_name:TextView people_job:TextView people_position:TextView list_people:ListView shadow no_users",
		"activity_task_list no_tasks:TextView title:TextView button_add:ImageButton task_list:ListView shadow",
		"activity_task_pics no_pics container:LinearLayout",
		"activity_update update_message:TextView button_update",
		"blank",
		"card_item_contact contact_type:TextView contact_name:TextView contact_phone contact_email",
		"card_item_equip_problem problem_date:TextView problem_content:TextView",
		"card_item_job_note note_date:TextView note_content:TextView",
		"card_item_job_note_important note_date:TextView note_content:TextView",
		"card_item_shift schedule_date:TextView schedule_job:TextView schedule_time:TextView",
		"card_item_simple item_text:TextView",
		"dialog_alarm reminder_time_in:TimePicker reminder_time_out:TimePicker check_sun:CheckBox check_mon:CheckBox check_tues:CheckBox check_wed:CheckBox check_thurs:CheckBox check_fri:CheckBox check_sat:CheckBox button_pos button_neg",
		"dialog_change_pass pass_old:EditText pass_new:EditText pass_conf:EditText button_pos button_neg",
		"dialog_checkout_equip sel_job/job_text:TextView assign_me assign_job:TextView",
		"dialog_checkout_material sel_job/job_text:TextView sel_task/task_text:TextView quantity:EditText minus5 minus1 plus1 plus5 button_checkout:TextView",
		"dialog_clock_in popup_content:LinearLayout job_select:DropDownSelect task_select:DropDownSelect dialog_action_pos:TextView dialog_action_neg:TextView",
		"dialog_edit_important_text title:TextView text_field:EditText button_important:ImageButton button_neg button_pos:TextView",
		"dialog_important notes:LinearLayout button_pos",
		"dialog_newsletter date:TextView title:TextView news_content:WebView button_pos",
		"dialog_pic_type tag_before tag_after tag_none",
		"dialog_pos_neg title:TextView message:TextView button_pos button_neg",
		"dialog_selector selector_list:ListView",
		"dialog_text_input dialog_heading:TextView text_field:EditText dialog_action_neg:TextView dialog_action_pos:TextView",
		"drawer_item_lower icon:ImageView text:TextView",
		"drawer_item_upper icon:ImageView text:TextView",
		"drawer_main drawer_container:DrawerLayout drawer:LinearLayout drawer_upper:ListView drawer_lower:ListView main_content:ViewGroup",
		"equipment_field_item field_label:TextView field_data:TextView",
		"equipment_list_item_button equip_name:TextView equip_button:ImageButton",
		"equipment_list_item_ref equip_name:TextView equip_ref:TextView",
		"equipment_type_list_item type_name:TextView available_label:TextView total_label:TextView",
		"floating_card_white ^LinearLayout card_heading:TextView",
		"fragment_about about_version:TextView",
		"fragment_clock_in button_clock_in last_clock_heading last_clock_date:TextView last_clock_details:TextView button_again:TextView",
		"fragment_clock_out job_select:DropDownSelect task_select:DropDownSelect button_pos:TextView button_clock_out last_clock_heading last_clock_date:TextView last_clock_details:TextView",
		"fragment_equipment_profile details:ViewGroup image:ImageView title:TextView report main_info/card_heading:TextView owner:TextView field_data:ViewGroup vehicle_track_start vehicle_track_end",
		"fragment_fill_insp insp_content prompt_overlay prompt_main:TextView prompt_sub:TextView prompt_yes prompt_no btn_submit:TextView insp_meta:LinearLayout insp_questions:LinearLayout",
		"fragment_home button_menu button_clock button_receipt button_tools button_vehicles",
		"fragment_job_profile details:ViewGroup title:TextView job_location1:TextView job_location2:TextView job_location3:TextView map_preview:ImageView map_preview_loading",
		"fragment_list_general title:TextView list:ListView",
		"fragment_profile details:LinearLayout name:TextView position:TextView status:TextView image:ImageView image_edit:ImageView contact contact_phone phone_button phone:TextView contact_email email_button email:TextView",
		"fragment_receipt upload_image_heading:TextView upload_picture:ImageView take_picture:ImageView job_select:DropDownSelect task_select:DropDownSelect supplier_select:DropDownSelect amount:EditText claim:CheckBox button_pos:TextView",
		"fragment_select_job title:TextView button_search:ImageButton search_bar:EditText sort_bar job_sort_recent:TextView job_sort_name:TextView job_sort_count:TextView list_jobs:ListView no_jobs",
		"fragment_view_document title:TextView web_view:WebView preview:ImageView overlay open_button:TextView",
		"important_list_item text:TextView",
		"insp_answer_multi ^DropDownSelect dropdown:DropDownSelect",
		"insp_answer_rating slider:SeekBar status:TextView",
		"insp_answer_single ^DropDownSelect dropdown:DropDownSelect",
		"insp_answer_text text_field:EditText",
		"insp_answer_yesno yesno:RadioGroup yn_yes yn_no",
		"insp_meta ^LinearLayout meta_item title:TextView values:LinearLayout",
		"insp_meta_multi_select ^LinearLayout select:DropDownSelect",
		"insp_meta_number input:EditText",
		"insp_meta_single_select ^LinearLayout select:DropDownSelect",
		"insp_question ^LinearLayout question_item question_title:TextView question_text:TextView question_responses:LinearLayout",
		"job_note_list_item note_name:TextView button_important:ImageButton button_del:ImageButton",
		"list_item_dropdown_delete text:TextView icon:ImageView",
		"list_item_heading icon:ImageView item_text:TextView",
		"list_item_person person_name:TextView person_position:TextView person_status:TextView person_check person_call",
		"list_item_person_heading person_heading:TextView",
		"list_item_schedule task_name:TextView button_complete:ImageButton button_important:ImageButton button_edit button_view_pics button_add_pic sub_menu",
		"list_item_standard item_text:TextView",
		"news_item date:TextView title:TextView preview:TextView",
		"popup_selection_list background selector_list:ListView",
		"selector_item text:TextView",
		"simple_list_item ^TextView text:TextView",
		"simple_list_item_small text:TextView",
		"simple_select_item text:TextView",
		"widget_drop_down_select dropdown_selector selection:TextView icon:ImageView selected_items:ListLayout",
	};

	/**
	 * These are searched in order, and the first package where the simple name loads wins. A name
	 * found in none of them fails the test through type().
	 */
	private static final String[] PACKAGES = {"android.view.", "android.widget.", "android.webkit.",
			"androidx.drawerlayout.widget.", "ca.solvaren.mobile.ui.widgets."};

	@Test
	public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
		Map<String, String[]> table = new TreeMap<>();
		for (String row : LOOKUPS) {
			// parts[0] is the layout name and stays in the array, which is why the lookups start
			// at index 1.
			String[] parts = row.split(" ");
			table.put(parts[0], parts);
		}
		// The check runs both ways. A layout named in code but absent from LOOKUPS fails, and so
		// does a listed layout the code no longer names.
		assertEquals("layouts named in src/main/java", namedLayouts(), table.keySet());

		// A bare Activity gives the inflater a context without starting any of the app's screens.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String[] parts : table.values()) {
			// The inflation passes a parent so the root's layout params resolve, but with
			// attachToRoot false. It therefore returns the layout's own root, which the ^ entries
			// test.
			FrameLayout parent = new FrameLayout(activity);
			// The layout id is read by reflection from R.layout, so a name with no resource fails
			// with NoSuchFieldException.
			View root = LayoutInflater.from(activity).inflate(R.layout.class.getField(parts[0]).getInt(null), parent, false);
			for (int i = 1; i < parts.length; i++) {
				String[] lookup = parts[i].split(":");
				String where = parts[0] + " " + parts[i];
				// A ^ entry checks only the class of the root and looks up no id.
				if (lookup[0].startsWith("^")) {
					assertTrue(where + " is " + root.getClass(), type(lookup[0].substring(1)).isInstance(root));
					continue;
				}
				View v = root;
				// Each segment is looked up inside the view found by the previous one, starting at
				// the root. For example, sel_job/job_text finds sel_job and then job_text within
				// it.
				for (String id : lookup[0].split("/")) {
					v = v.findViewById(R.id.class.getField(id).getInt(null));
					// The message names the layout and the whole entry, and a missing segment
					// fails before later segments are tried.
					assertNotNull(where, v);
				}
				// An entry with no ':' only has to exist.
				if (lookup.length > 1)
					assertTrue(where + " is " + v.getClass(), type(lookup[1]).isInstance(v));
			}
		}
	}

	/** The R.layout names in the app's sources. */
	private static TreeSet<String> namedLayouts() throws IOException {
		TreeSet<String> names = new TreeSet<>();
		// Matches every R.layout reference in the source text, including ones inside comments or
		// strings.
		Pattern p = Pattern.compile("R\\.layout\\.(\\w+)");
		// The path is relative to the working directory, so the test must run from the module
		// root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The stream is turned into an Iterable so readAllBytes can throw IOException out of
			// the loop, which a forEach lambda could not.
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find())
					names.add(m.group(1));
			}
		}
		return names;
	}

	private static Class<?> type(String name) {
		for (String pkg : PACKAGES) {
			try {
				// Class.forName is tried per package; a miss moves on, and the first class that
				// loads is returned.
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new AssertionError("unknown type " + name);
	}
}
