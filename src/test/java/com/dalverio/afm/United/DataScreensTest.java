/*
 * Drives the data screens over records put straight into the database with Runs.record: the data
 * menu, its graph by day or for all records, mine or friend, the day-grouped list with memo,
 * photo, map position and deletion, and the two-page guide. openData walks from home to a data
 * subscreen, and rowOf finds a list row by record id.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalverio.afm.United.activity.DataActivity;
import com.dalverio.afm.United.activity.DataDetailActivity;
import com.dalverio.afm.United.activity.DataGraphActivity;
import com.dalverio.afm.United.activity.MapActivity;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.PlayServicesMap;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.alcofindUnited.R;
import com.google.android.gms.maps.model.LatLng;
import com.melvidex.sunlib.Util.GellaryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    /**
     * One day in milliseconds, 86,400,000, used as a record offset.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void dataMenuTellsTheTesterAndOpensGraphAndList() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        home.findViewById(R.id.btn_bottom_menu_data).performClick();
        Activity data = phone.follow(home);
        assertEquals(DataActivity.class, data.getClass());
        phone.idle();
        // Opening the data screen is expected to send the tester a message; only the first byte of
        // the last one received is checked.
        assertEquals(0x51, tester.received.get(tester.received.size() - 1)[0]);

        data.findViewById(R.id.btn_data_main_graph).performClick();
        assertEquals(DataGraphActivity.class, phone.follow(data).getClass());
        data.findViewById(R.id.btn_data_main_detail).performClick();
        assertEquals(DataDetailActivity.class, phone.follow(data).getClass());
        data.findViewById(R.id.btn_data_back).performClick();
        // Back returns to the same home instance, not a new one.
        assertEquals(home, phone.follow(data));
    }

    @Test
    public void graphShowsMineOrFriendByDayOrAll() {
        Phone phone = new Phone();
        // Types 1, 1 and 2 with offsets 3 DAY, 0 and 0: the default view expects one bar, All two,
        // and the friend view one.
        Runs.record(1, 300, 3 * DAY, "", "");
        Runs.record(1, 500, 0, "", "");
        Runs.record(2, 900, 0, "", "");
        Activity home = phone.home();
        // Taken before the graph opens; the set must still be empty at the end.
        Set<Throwable> cursors = Runs.openCursors();
        Preference settings = Runs.settings(phone);
        settings.alarmLimit = 4;
        Runs.save(phone, settings);

        Activity graph = openData(phone, home, R.id.btn_data_main_graph);
        assertEquals("0.02", Runs.text(graph, R.id.text_data_graph_value_1));
        assertEquals("0.40", Runs.text(graph, R.id.text_data_graph_value_20));
        assertEquals(phone.app.getColor(R.color.main_color_light_blue), Runs.color(graph.findViewById(R.id.text_data_graph_line_4)));
        ViewGroup bars = graph.findViewById(R.id.layout_data_graph_data);
        assertEquals(1, bars.getChildCount());

        graph.findViewById(R.id.btn_data_graph_align_date).performClick();
        // Runs.choose(1) picks the second entry of the date choice, which reads All.
        Runs.choose(1);
        assertEquals("All", Runs.text(graph, R.id.text_data_graph_align_date));
        assertEquals(2, bars.getChildCount());

        graph.findViewById(R.id.layout_data_graph_friend).performClick();
        assertEquals(1, bars.getChildCount());
        graph.findViewById(R.id.btn_data_graph_arrow_left).performClick();
        // The left arrow brings the bar area's parent back to scroll 0.
        assertEquals(0, ((View) bars.getParent()).getScrollX());
        assertEquals(Set.of(), cursors);
    }

    @Test
    public void listGroupsByDayAndShowsMemoPhotoPositionAndDeletes() {
        Phone phone = new Phone();
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The photo is saved first so its name can go into a record; the end check looks in the
        // cache dir, where GellaryUtil writes from Android 10 on.
        String photo = GellaryUtil.savePhotoToGallery(phone.app, frame);
        Runs.record(1, 200, 2 * DAY, "", "");
        // The id is kept to find this record's row; its position, photo and memo feed the three
        // row buttons.
        int withAll = Runs.record(1, 500, 0, "37.5665", "126.9780", photo, "after dinner");
        Runs.record(1, 300, 0, "", "");
        Activity home = phone.home();

        Activity list = openData(phone, home, R.id.btn_data_main_detail);
        ExpandableListView rows = list.findViewById(R.id.list_data_detail);
        // Offsets 2 DAY, 0 and 0 give two day groups, the first holding the two records at offset
        // 0.
        assertEquals(2, rows.getExpandableListAdapter().getGroupCount());
        assertEquals(2, rows.getExpandableListAdapter().getChildrenCount(0));

        View row = rowOf(rows, withAll);
        row.findViewById(R.id.btn_list_item_data_detail_memo).performClick();
        assertEquals("after dinner", Runs.dialogText(R.id.text_alert_message));
        ShadowDialog.getLatestDialog().dismiss();

        row.findViewById(R.id.btn_list_item_data_detail_picture).performClick();
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.image_alert_capture_image);
        // 64 is the width of the saved frame, so the dialog shows the record's photo read back
        // from its file.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        ShadowDialog.getLatestDialog().dismiss();

        row.findViewById(R.id.btn_list_item_data_detail_position).performClick();
        Activity map = phone.follow(list);
        assertEquals(MapActivity.class, map.getClass());
        phone.idle();
        PlayServicesMap shown = Shadow.extract(((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map));
        LatLng position = new LatLng(37.5665, 126.9780);
        assertEquals(position, shown.markers.get(0).getPosition());
        assertEquals(position, shown.camera.target);
        // The map puts one marker at the stored position and centres on it at zoom 17.
        assertEquals(17.0f, shown.camera.zoom, 0);
        map.findViewById(R.id.btn_data_detail_map_back).performClick();
        assertEquals(list, phone.follow(map));

        // Edit mode comes first, and the row is fetched again because the list may have rebuilt
        // its views.
        list.findViewById(R.id.btn_data_detail_edit).performClick();
        row = rowOf(rows, withAll);
        row.findViewById(R.id.btn_list_item_data_detail_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(phone.app.getString(R.string.msg_delete_data), Runs.dialogText(R.id.text_alert_message));
        // Confirming removes the record from the database, its photo file from the cache dir, and
        // its row from the first group, which falls from two rows to one.
        confirm.findViewById(R.id.btn_alert_ok).performClick();
        for (AFMObject left : App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE)) {
            assertTrue(left.id != withAll);
        }
        assertFalse(new File(phone.app.getCacheDir(), photo).exists());
        assertEquals(1, rows.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void guideHasTwoPages() {
        Phone phone = new Phone();
        Activity home = phone.home();
        home.findViewById(R.id.btn_bottom_menu_guide).performClick();
        Activity guide = phone.follow(home);
        ViewPager pager = guide.findViewById(R.id.pager_how_to_use);
        assertEquals(2, pager.getAdapter().getCount());

        // Guide03 on the first page opens its content in an alert.
        pager.findViewById(R.id.btn_how_to_use_guide03).performClick();
        assertEquals(phone.app.getString(R.string.how_to_use_page01_guide03_content), Runs.dialogText(R.id.text_alert_message));
        ShadowDialog.getLatestDialog().dismiss();

        guide.findViewById(R.id.btn_how_to_use_next).performClick();
        // idle lets the pager settle on the next page before it is checked.
        phone.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(phone.app.getString(R.string.how_to_use_page02_guide09_content_02),
                Runs.text(guide, R.id.text_how_to_use_page02_guide09));
        guide.findViewById(R.id.btn_how_to_use_prev).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Opens the data screen from home through the bottom menu, then the subscreen for button,
     * returning the activity that follows.
     */
    static Activity openData(Phone phone, Activity home, int button) {
        home.findViewById(R.id.btn_bottom_menu_data).performClick();
        Activity data = phone.follow(home);
        data.findViewById(button).performClick();
        return phone.follow(data);
    }

    static View rowOf(ExpandableListView rows, int id) {
        // Only rows laid out in the list are its children, so a record scrolled off is not found;
        // group rows have no delete button, hence the null check, and each item row's delete
        // button carries its AFMObject as tag.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View button = rows.getChildAt(i).findViewById(R.id.btn_list_item_data_detail_delete);
            if (button != null && ((AFMObject) button.getTag()).id == id) {
                return rows.getChildAt(i);
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no row for record " + id);
    }
}
