/*
 * Runs FastAppInstall under Robolectric against real archives copied from test resources into the
 * emulated external storage, and checks scanning, the stored rows, the list rows, search, the menu
 * actions and sorting. Each test first places archives with put, then start builds the activity
 * and waits until the background load posts an adapter. The helpers then read the list titles, the
 * AppInfoDB rows, the "allApks" preference and the started install intents. The tests drive menu
 * ids 0 to 5 as batch install, delete, select all, refresh, settings and sort.
 */
package tw.belrovo.FastAppInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What FastAppInstall does, started as Robolectric starts it, on the archives alpha ("Alpha"
 * 1.0), beta ("Beta" 2.0) and gamma ("Gamma Long Application Name" 3.0.0-release) that the build
 * makes with aapt.
 */
@RunWith(RobolectricTestRunner.class)
public class FastAppInstallTest {

	/**
	 * Every archive that put writes lands under this folder, and the first start stores its
	 * absolute path as apkDirectory.
	 */
	private File root;
	/**
	 * Kept so tests can drive the lifecycle afterwards, such as destroy and then a new start, or a
	 * pause and restart round trip.
	 */
	private ActivityController<FastAppInstall> controller;
	private FastAppInstall app;
	/**
	 * Each rebuild replaces this list's adapter, and waitForList detects the rebuild by comparing
	 * the adapter object's identity.
	 */
	private ListView list;

	@Before
	public void setUp() {
		root = Environment.getExternalStorageDirectory();
		// The host answers getApplicationIcon(ApplicationInfo) with an adaptive icon; it is given
		// each archive's icon as a bitmap, as a device reads it.
		for (String name : new String[] { "alpha", "beta", "gamma" }) {
			// The key is the archive's package name, so "alpha" becomes "test.alpha", the
			// packageName the stored rows show; the bitmap is a blank 48 by 48 ARGB image.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(
					"test." + name, new BitmapDrawable(null,
							Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * An empty folder puts the file directly in root, and mkdirs creates nested folders.
	 * Files.copy throws if the target already exists, so each name is placed once per test. The
	 * returned path is what stored filePath values are compared with.
	 */
	private File put(String folder, String name) throws Exception {
		File file = new File(new File(root, folder), name + ".apk");
		file.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/apks/" + name + ".apk"), file.toPath());
		return file;
	}

	/**
	 * setup() runs create, start and resume; waiting with null accepts the first adapter of any
	 * kind.
	 */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(FastAppInstall.class).setup();
		app = controller.get();
		list = (ListView) app.findViewById(R.id.myListView);
		waitForList(null);
	}

	/** Runs the main thread until the background load has posted a new list. */
	private void waitForList(ListAdapter before) throws Exception {
		// At most 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
		// results posted from the background run.
		for (int i = 0; i < 1000 && list.getAdapter() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails only when the loop timed out with the same adapter still set.
		assertTrue("the list was not rebuilt", list.getAdapter() != before);
	}

	/**
	 * Reads the full "ItemTitle" value of each item in list order, not the shortened text a row
	 * shows, so sort tests can compare order.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemTitle"));
		}
		return titles;
	}

	/**
	 * Builds a fresh view with no convertView each time, so a checkbox read from it shows state
	 * the adapter holds, not state left on an earlier view.
	 */
	private View row(String title) {
		return list.getAdapter().getView(titles().indexOf(title), null, list);
	}

	/**
	 * Sorted so comparisons do not depend on the order AppInfoDB returns rows; the cursor is
	 * closed after the read.
	 */
	private List<String> stored(String column) {
		List<String> values = new ArrayList<String>();
		Cursor c = new AppInfoDB(app).select();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		Collections.sort(values);
		return values;
	}

	private String allApks() {
		// Falls back to an empty string, so containment checks on a missing key simply find
		// nothing.
		return app.getSharedPreferences("Preference", 0).getString("allApks", "");
	}

	private void menu(int id) {
		shadowOf(app).clickMenuItem(id);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the button posted before the test asserts on files or the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> installed() {
		List<String> paths = new ArrayList<String>();
		Intent intent;
		// Drains every queued started activity, so a later call sees only newer ones; sorting
		// makes the result independent of the order rows were checked.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("application/vnd.android.package-archive", intent.getType());
			paths.add(intent.getData().getPath());
		}
		Collections.sort(paths);
		return paths;
	}

	@Test
	public void firstStartReadsEveryArchiveUnderTheStorageRootAndSkipsBrokenOnes() throws Exception {
		File alpha = put("", "alpha");
		File beta = put("downloads/old", "beta");
		Files.write(new File(root, "broken.apk").toPath(), "not an archive".getBytes());

		start();

		boolean progressShown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progressShown |= dialog instanceof ProgressDialog;
		}
		assertTrue(progressShown);
		assertEquals(app.getString(R.string.fast_app_install),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(root.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app)
				.getString("apkDirectory", null));
		assertEquals(Arrays.asList("test.alpha", "test.beta"), stored("packageName"));
		assertEquals(Arrays.asList("1.0", "2.0"), stored("version"));
		assertEquals(Arrays.asList("Alpha", "Beta"), stored("appName"));
		assertEquals(Arrays.asList(alpha.getPath(), beta.getPath()), stored("filePath"));
		Cursor c = new AppInfoDB(app).select();
		while (c.moveToNext()) {
			// Column index 8 holds the icon bytes, which must decode back into a bitmap for each
			// row.
			assertNotNull(BitmapFactory.decodeByteArray(c.getBlob(8), 0, c.getBlob(8).length));
		}
		c.close();
		assertEquals(2, titles().size());
		assertTrue(titles().containsAll(Arrays.asList("Alpha", "Beta")));
	}

	@Test
	public void laterStartAddsNewFilesPastABrokenOneAndDropsRowsWhoseFileIsGone() throws Exception {
		put("", "alpha");
		File beta = put("copy (1)", "beta");
		Files.write(new File(root, "broken.apk").toPath(), "not an archive".getBytes());
		start();
		controller.pause().stop().destroy();
		assertTrue(beta.delete());
		File gamma = put("new", "gamma");

		start();

		assertEquals(Arrays.asList("test.alpha", "test.gamma"), stored("packageName"));
		assertFalse(allApks().contains(beta.getPath()));
		assertTrue(allApks().contains(gamma.getPath()));
		assertEquals(2, titles().size());
		assertTrue(titles().containsAll(Arrays.asList("Alpha", "Gamma Long Application Name")));
	}

	@Test
	public void rowShowsIconTitlePathVersionSizeAndCutsLongText() throws Exception {
		File alpha = put("", "alpha");
		File gamma = put("a/folder/deep/enough/for/a/long/path", "gamma");
		start();

		View alphaRow = row("Alpha");
		assertNotNull(((ImageView) alphaRow.findViewById(R.id.ItemImage)).getBackground());
		assertEquals("Alpha", ((TextView) alphaRow.findViewById(R.id.ItemTitle)).getText().toString());
		assertEquals("1.0", ((TextView) alphaRow.findViewById(R.id.ItemVersion)).getText().toString());
		assertEquals(alpha.length() / 1024 + "KB",
				((TextView) alphaRow.findViewById(R.id.ItemSize)).getText().toString());
		assertFalse(((CheckBox) alphaRow.findViewById(R.id.ItemCheckBox)).isChecked());

		View gammaRow = row("Gamma Long Application Name");
		// Worked cut: the 27-character title keeps its first 23 characters, ending in a space,
		// plus "..."; "3.0.0-release" keeps 10 characters, and the path keeps 38.
		assertEquals("Gamma Long Application ...",
				((TextView) gammaRow.findViewById(R.id.ItemTitle)).getText().toString());
		assertEquals("3.0.0-rele...", ((TextView) gammaRow.findViewById(R.id.ItemVersion)).getText().toString());
		assertEquals(gamma.getPath().substring(0, 38) + "...",
				((TextView) gammaRow.findViewById(R.id.ItemText)).getText().toString());

		// 1048576 bytes is exactly 1 MB yet still shows as 1024KB, while 1572864 bytes, 1.5 MB,
		// switches to MB with two decimals.
		assertEquals("1024KB", app.getSizeName(1048576L));
		assertEquals("1.50MB", app.getSizeName(1572864L));
	}

	@Test
	public void tappingRowStartsInstallScreen() throws Exception {
		put("", "alpha");
		File beta = put("", "beta");
		start();

		int position = titles().indexOf("Beta");
		// The item click alone must start the install screen for that row's file.
		list.performItemClick(row("Beta"), position, position);

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(beta), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void searchKeepsTitlesContainingTextAndCleanButtonEmptiesIt() throws Exception {
		put("", "alpha");
		put("", "beta");
		put("", "gamma");
		start();
		EditText search = (EditText) app.findViewById(R.id.searchEdit);

		// "GA" matches "Gamma" but neither Alpha nor Beta, so matching ignores case; each setText
		// filters again at once.
		search.setText("GA");
		assertEquals(Arrays.asList("Gamma Long Application Name"), titles());
		search.setText("bet");
		assertEquals(Arrays.asList("Beta"), titles());

		app.findViewById(R.id.cleanButn).performClick();
		assertEquals("", search.getText().toString());
		assertEquals(3, titles().size());
	}

	@Test
	public void batchInstallStartsOneInstallScreenPerCheckedRow() throws Exception {
		File alpha = put("", "alpha");
		put("", "beta");
		File gamma = put("", "gamma");
		start();

		// Gamma is checked before Alpha, but installed() sorts the paths, so click order does not
		// matter.
		row("Gamma Long Application Name").findViewById(R.id.ItemCheckBox).performClick();
		row("Alpha").findViewById(R.id.ItemCheckBox).performClick();
		menu(0);

		assertEquals(Arrays.asList(alpha.getPath(), gamma.getPath()), installed());
	}

	@Test
	public void deleteAsksThenDeletesCheckedFilesOnlyOnOk() throws Exception {
		File alpha = put("", "alpha");
		// Square brackets in the folder name put such characters in a deleted path.
		File beta = put("copy [1]", "beta");
		put("", "gamma");
		start();

		row("Alpha").findViewById(R.id.ItemCheckBox).performClick();
		menu(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sure_delete), shadowOf(confirm).getMessage().toString());
		ListAdapter before = list.getAdapter();
		// Cancel keeps the file but still rebuilds the list. The second round clicks Alpha again,
		// and Alpha is then deleted, so the rebuilt rows evidently start unchecked.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(alpha.exists());
		assertTrue(list.getAdapter() != before);
		assertEquals(3, titles().size());

		row("Alpha").findViewById(R.id.ItemCheckBox).performClick();
		row("Beta").findViewById(R.id.ItemCheckBox).performClick();
		menu(1);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		assertFalse(alpha.exists());
		assertFalse(beta.exists());
		assertEquals(Arrays.asList("test.gamma"), stored("packageName"));
		assertFalse(allApks().contains(alpha.getPath()));
		assertFalse(allApks().contains(beta.getPath()));
		assertEquals(Arrays.asList("Gamma Long Application Name"), titles());
	}

	@Test
	public void selectAllChecksEveryRowForBatchInstall() throws Exception {
		put("", "alpha");
		put("", "beta");
		put("", "gamma");
		start();
		// Beta is checked first, and select all must leave it checked rather than toggle it off.
		row("Beta").findViewById(R.id.ItemCheckBox).performClick();

		menu(2);

		for (String title : titles()) {
			assertTrue(((CheckBox) row(title).findViewById(R.id.ItemCheckBox)).isChecked());
		}
		menu(0);
		// Batch install after select all must cover every stored file path.
		assertEquals(stored("filePath"), installed());
	}

	@Test
	public void refreshAddsNewFilesPastABrokenOne() throws Exception {
		put("", "alpha");
		Files.write(new File(root, "broken.apk").toPath(), "not an archive".getBytes());
		start();
		put("later", "beta");

		// Taken before the menu click so the wait ends only on the list that the refresh posts.
		ListAdapter before = list.getAdapter();
		menu(3);
		waitForList(before);

		assertEquals(Arrays.asList("test.alpha", "test.beta"), stored("packageName"));
		assertTrue(titles().containsAll(Arrays.asList("Alpha", "Beta")));
	}

	@Test
	public void settingsFolderLimitsTheListOnReturn() throws Exception {
		put("", "alpha");
		put("chosen", "beta");
		// gamma sits in a subfolder of the chosen folder, so the limited list must still include
		// it while alpha in root drops out.
		put("chosen/inner", "gamma");
		start();
		assertEquals(3, titles().size());

		menu(4);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Config.class.getName(), intent.getComponent().getClassName());
		Config config = Robolectric.buildActivity(Config.class, intent).setup().get();
		// Clicking position 0 opens the edit dialog of the first preference on the settings
		// screen.
		config.getListView().performItemClick(null, 0, 0);
		EditTextPreference folder = (EditTextPreference) config.findPreference("apkDirectory");
		folder.getEditText().setText(new File(root, "chosen").getAbsolutePath());
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(new File(root, "chosen").getAbsolutePath(),
				PreferenceManager.getDefaultSharedPreferences(app).getString("apkDirectory", null));

		// Returning through restart and resume must reload the list from the new folder without a
		// fresh activity.
		controller.pause().stop().restart().start().resume();

		assertEquals(2, titles().size());
		assertTrue(titles().containsAll(Arrays.asList("Beta", "Gamma Long Application Name")));
	}

	@Test
	public void sortDialogOrdersTheListAndRemembersTheChoice() throws Exception {
		// Archives go in out of alphabetical order so the sorted list cannot match creation order
		// by chance.
		put("", "beta");
		put("", "gamma");
		put("", "alpha");
		start();

		menu(5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Six choices; item 2 is checked before any choice is made.
		assertEquals(6, dialog.getListView().getCount());
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		// Item 4 orders titles descending: Gamma, Beta, Alpha.
		shadowOf(dialog).clickOnItem(4);
		assertEquals(Arrays.asList("Gamma Long Application Name", "Beta", "Alpha"), titles());

		menu(5);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening shows item 4 checked, so the choice is remembered; item 5 then orders titles
		// ascending.
		assertEquals(4, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(5);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma Long Application Name"), titles());
	}
}
