/*
 * Lists the APK archives found under a configurable storage directory and lets the user install,
 * delete, select, search and sort them. onCreate starts a background scan that reads each
 * archive's package info and icon into AppInfoDB and records the scanned paths in the preference
 * string allApks. The first run scans every file, while later runs and refresh() only add paths
 * not yet recorded. When a scan ends it posts message 0 to the handler, so showAll() rebuilds the
 * list from the database on the main thread. listItem holds the row maps shared by the search
 * filter, selectAll and the adapter, and showAll replaces it each time.
 */
package tw.belrovo.FastAppInstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FastAppInstall extends Activity {

	/**
	 * Rows come from the adapter built in showAll or showListView, or the filtered one built by
	 * the search watcher.
	 */
	private ListView myListView;
	/**
	 * Root of the recursive scan, read from the default preferences under "apkDirectory" and
	 * re-read by each showAll call.
	 */
	private File apkDirectory;
	/**
	 * One map per visible archive, keyed by the adapter field names such as ItemTitle, ItemKey and
	 * ItemCheckBox.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Subset of listItem whose titles contain the search text, rebuilt on every keystroke.
	 */
	private ArrayList<HashMap<String, Object>> queryItem;
	private MySimpleAdapter listItemAdapter;
	private ProgressDialog myDialog;
	private EditText searchEdit;
	private Button cleanButn;
	/**
	 * Created during construction on the main thread, so the messages that scan threads send here
	 * run their UI work on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 marks the end of a scan, message 1 advances the first-run progress bar by
			// one file, and message 2 shows listItem without reloading it.
			if (msg.what == 0) {
				showAll();
			} else if (msg.what == 1) {
				myDialog.incrementProgressBy(1);
			} else if (msg.what == 2) {
				showListView();
			}
		}
	};
	/**
	 * Request code passed with every install intent.
	 */
	private static Integer INSTALL_RESULT_CODE = 3;
	private AlertDialog alert = null;

	/**
	 * Position restored by setSelection in showAll and showListView, so the list reopens near the
	 * last tapped row.
	 */
	private int selectItem = 0;
	/**
	 * Set by the scan threads in their finally blocks, so onResume does not load the list while
	 * the first scan is still running.
	 */
	private boolean loadComplete = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// The web view stays hidden until its page has finished loading.
		WebView mAdSenseWeb = (WebView) findViewById(R.id.ad);
		mAdSenseWeb.setVisibility(View.INVISIBLE);
		mAdSenseWeb.getSettings().setJavaScriptEnabled(true);

		mAdSenseWeb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

		});

		mAdSenseWeb
				.loadUrl("http://adpage.example/FastAppInstall.html");

		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(this);

		myListView = (ListView) findViewById(R.id.myListView);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		cleanButn = (Button) findViewById(R.id.cleanButn);
		cleanButn.setFocusable(true);
		File SDCardpath = Environment.getExternalStorageDirectory();
		// The directory setting falls back to the external storage root when no directory has been
		// saved.
		apkDirectory = new File(defaultSettings.getString("apkDirectory", SDCardpath.getAbsolutePath()));
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		listItem = new ArrayList<HashMap<String, Object>>();
		// "initial" stays false until a first full scan has finished, which chooses between a full
		// scan with a progress bar and an incremental scan with a spinner.
		boolean initial = settings.getBoolean("initial", false);
		if (!initial) {
			// On first run the default directory is written to the settings so the settings screen
			// starts from it.
			defaultSettings.edit().putString("apkDirectory", SDCardpath.getAbsolutePath()).commit();
			myDialog = new ProgressDialog(FastAppInstall.this);
			myDialog.setCancelable(true);
			myDialog.setTitle(getString(R.string.first_time_load));
			myDialog.setMessage(getString(R.string.loading));
			myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myDialog.setProgress(0);
			myDialog.show();

			// The description dialog is shown only once, because the flag is cleared right after
			// it appears.
			if (settings.getBoolean("fastAppInstallDescrib", true)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FastAppInstall.this);
				builder.setMessage(getString(R.string.fast_app_install));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
				builder.create().show();
				settings.edit().putBoolean("fastAppInstallDescrib", false).commit();
			}
			new Thread() {

				@Override
				public void run() {
					try {
						AppInfoDB appInfoDB = new AppInfoDB(FastAppInstall.this);
						List<String> fileList = getAPKFiles(apkDirectory);
						// The bar grows by one per file, so it stops at n of n+2 before it is
						// dismissed; for example 5 archives give a maximum of 7 that ends at 5.
						myDialog.setMax(fileList.size() + 2);
						// scanned paths, each followed by "@@"
						StringBuffer allApks = new StringBuffer();
						Iterator<String> it = fileList.iterator();

						while (it.hasNext()) {
							String filePath = it.next();
							try {
								// An unreadable archive makes this throw, which skips the insert
								// and the allApks append for that file, but the progress message
								// below is still sent.
								PackageInfo p = getPackageManager()
										.getPackageArchiveInfo(filePath,
												PackageManager.GET_ACTIVITIES);
								ApplicationInfo appInfo = p.applicationInfo;
								appInfo.sourceDir = filePath;
								appInfo.publicSourceDir = filePath;
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								Drawable d = getPackageManager()
										.getApplicationIcon(appInfo);
								// First-run icons are scaled to 40 by 40 pixels before being
								// stored as PNG bytes.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(
										((BitmapDrawable) d).getBitmap(), 40,
										40, false);
								scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100,
										stream);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss");
								File file = new File(filePath);
								// The stored date is the moment of the scan, not the file's
								// modification time.
								String lastModDate = sdf.format(new Date());
								appInfoDB.insert(filePath, file.getParent(),
										p.versionName, 0, file.length(),
										lastModDate, p.packageName,
										getPackageManager().getApplicationLabel(
												appInfo).toString(), stream.toByteArray());
								
								allApks.append(filePath + "@@");
							} catch (Exception e) {

								e.printStackTrace();
							}
							handler.sendEmptyMessage(1);
						}
						appInfoDB.close();
						SharedPreferences settings = getSharedPreferences(
								"Preference", MODE_PRIVATE);
						// Each value is committed in its own edit; "initial" becomes true only if
						// the scan loop finished without an exception escaping it.
						settings.edit().putBoolean("initial", true).commit();
						settings.edit().putLong("updateTime",
								(new Date()).getTime()).commit();
						settings.edit().putString("allApks", allApks.toString()).commit();
					} catch (Exception e) {

						e.printStackTrace();
					} finally {
						// Whether the scan succeeded or failed, the dialog closes and message 0
						// makes showAll read whatever the database now holds.
						myDialog.dismiss();
						loadComplete = true;
						handler.sendEmptyMessage(0);
					}
				}
			}.start();
		} else {
			myDialog = ProgressDialog.show(FastAppInstall.this, null,
					getString(R.string.loading), true);
			new Thread() {

				@Override
				public void run() {
					try {
						SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
						String allApks = settings.getString("allApks", "");
						AppInfoDB appInfoDB = new AppInfoDB(FastAppInstall.this);
						List<String> fileList = getAPKFiles(apkDirectory);
						Iterator<String> it = fileList.iterator();
						while (it.hasNext()) {
							String filePath = it.next();
							File file = new File(filePath);
							try {
								// Membership is a substring search on the joined "@@" string, so
								// paths recorded by earlier scans are skipped without reading the
								// archive.
								if (!allApks.contains(filePath)) {
									PackageInfo p = getPackageManager()
											.getPackageArchiveInfo(filePath, 0);
									ApplicationInfo appInfo = p.applicationInfo;
									appInfo.sourceDir = filePath;
									appInfo.publicSourceDir = filePath;
									// The database check also keeps a path from being inserted
									// twice when allApks was lost but the rows remain.
									if (!appInfoDB.isExist(filePath)) {
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										Bitmap bitmap = ((BitmapDrawable) getPackageManager().getApplicationIcon(appInfo)).getBitmap();
										// Later scans store the full-size icon, unlike the 40 by
										// 40 icon of the first scan.
										bitmap.compress(Bitmap.CompressFormat.PNG, 10, stream);
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
										String lastModDate = sdf.format(new Date());
										appInfoDB.insert(filePath, file.getParent(), p.versionName, 0, file.length(),
														lastModDate, p.packageName,
														getPackageManager().getApplicationLabel(appInfo).toString(), stream.toByteArray());
										allApks += (filePath + "@@");
									}
								}
							} catch (Exception e) {
								// A file that is not a readable archive is skipped and the scan goes on.
								e.printStackTrace();
							}
						}
						appInfoDB.close();
						settings.edit().putLong("updateTime", (new Date()).getTime()).commit();
						settings.edit().putString("allApks", allApks).commit();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						myDialog.dismiss();
						loadComplete = true;
						handler.sendEmptyMessage(0);
					}
				}
			}.start();
		}

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Last visible position minus visible row count plus one gives the first visible
				// position; with rows 10 to 17 on screen it is 17 - 8 + 1 = 10.
				selectItem = myListView.getLastVisiblePosition()
						- myListView.getChildCount() + 1;
				// A fresh row view is built for the tapped position only to read its ItemKey text,
				// which holds the archive path.
				View rowView = myListView.getAdapter().getView(position, null,
						null);
				TextView sourceFile = (TextView) rowView
						.findViewById(R.id.ItemKey);

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// The path is wrapped in a file URI with the package archive MIME type, so the
				// system installer opens it.
				intent.setDataAndType(Uri.fromFile(new File(sourceFile
						.getText().toString())),
						"application/vnd.android.package-archive");
				FastAppInstall.this.startActivityForResult(intent,
						INSTALL_RESULT_CODE);
			}
		});

		cleanButn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the field fires the text watcher, which restores the full list.
				searchEdit.setText("");
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A title matches when it contains the typed text ignoring case; typing "cal"
				// keeps "Calculator" and drops "Maps".
				String itemTitle = "";
				int textlength = searchEdit.getText().length();
				queryItem = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < listItem.size(); i++) {
					itemTitle = (String) listItem.get(i).get("ItemTitle");
					// Titles shorter than the search text cannot contain it, so they are skipped
					// before the search.
					if (textlength <= itemTitle.length()) {
						if (itemTitle.toLowerCase().indexOf(
								searchEdit.getText().toString().toLowerCase()) != -1) {
							queryItem.add(listItem.get(i));
						}
					}
				}
				// The filtered adapter maps four fields, without ItemVersion, unlike the adapter
				// that shows the full list.
				listItemAdapter = new MySimpleAdapter(FastAppInstall.this,
						queryItem, R.layout.list_items,
						new String[] { "ItemImage", "ItemTitle", "ItemText",
								"ItemKey" }, new int[] { R.id.ItemImage,
								R.id.ItemTitle, R.id.ItemText, R.id.ItemKey });
				myListView.setAdapter(listItemAdapter);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the installer or the settings screen reloads the list, picking up a
		// changed directory, a new order or installed and deleted files.
		if (loadComplete)
			showAll();
	}

	public void showListView() {
		// Rebinds the current listItem without touching the database; the handler calls it for
		// message 2.
		listItemAdapter = new MySimpleAdapter(this, listItem,
				R.layout.list_items, new String[] { "ItemImage", "ItemTitle",
						"ItemText", "ItemKey", "ItemVersion" }, new int[] {
						R.id.ItemImage, R.id.ItemTitle, R.id.ItemText,
						R.id.ItemKey, R.id.ItemVersion });
		myListView.setAdapter(listItemAdapter);
		myListView.setSelection(selectItem);
	}

	/**
	 * Runs the same incremental scan as the later-launch branch of onCreate, then the finally
	 * block triggers showAll.
	 */
	private void refresh() {
		myDialog = ProgressDialog.show(FastAppInstall.this, null,
				getString(R.string.loading), true);
		new Thread() {

			@Override
			public void run() {
				try {
					SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
					String allApks = settings.getString("allApks", "");
					AppInfoDB appInfoDB = new AppInfoDB(FastAppInstall.this);
					List<String> fileList = getAPKFiles(apkDirectory);
					Iterator<String> it = fileList.iterator();
					while (it.hasNext()) {
						String filePath = it.next();
						File file = new File(filePath);
						try {
							if (!allApks.contains(filePath)) {
								PackageInfo p = getPackageManager().getPackageArchiveInfo(filePath, 0);
								ApplicationInfo appInfo = p.applicationInfo;
								appInfo.sourceDir = filePath;
								appInfo.publicSourceDir = filePath;
								if (!appInfoDB.isExist(filePath)) {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									Bitmap bitmap = ((BitmapDrawable) getPackageManager()
											.getApplicationIcon(appInfo)).getBitmap();
									bitmap.compress(Bitmap.CompressFormat.PNG, 10,
											stream);
									SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
									String lastModDate = sdf.format(new Date());
									appInfoDB.insert(filePath, file.getParent(),
											p.versionName, 0, file.length(),
											lastModDate, p.packageName,
											getPackageManager().getApplicationLabel(appInfo).toString(), stream.toByteArray());
									// New paths are appended so the next scan skips them.
									allApks += (filePath + "@@");
								}
							}
						} catch (Exception e) {
							// A file that is not a readable archive is skipped and the scan goes on.
							e.printStackTrace();
						}
					}
					appInfoDB.close();
					settings.edit().putLong("updateTime", (new Date()).getTime()).commit();
					settings.edit().putString("allApks", allApks).commit();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
					loadComplete = true;
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	private void selectAll() {
		// Each row is checked and its path is added to the adapter's selection only if absent, so
		// batch install does not open one file twice.
		for (Map map : listItem) {
			map.put("ItemCheckBox", true);
			if (!listItemAdapter.getSelectApps().contains(map.get("ItemKey")))
				listItemAdapter.getSelectApps().add((String) map.get("ItemKey"));
		}
		listItemAdapter.notifyDataSetChanged();
	}

	public void showAll() {
		File SDCardpath = Environment.getExternalStorageDirectory();
		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The directory is re-read here because the settings screen may have changed it since
		// onCreate.
		apkDirectory = new File(defaultSettings.getString("apkDirectory", SDCardpath.getAbsolutePath()));
		searchEdit.setText("");
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		// orderType is passed to selectNoExclude; the default "modifyDate desc" matches the
		// default choice 2 in the sort dialog.
		String orderType = settings.getString("orderType",
				"modifyDate desc");
		String allApks = settings.getString("allApks", "");
		listItem = new ArrayList<HashMap<String, Object>>();
		AppInfoDB appInfoDB = new AppInfoDB(this);
		// Columns are read by position below: 0 is used as the path, 2 as the version, 4 as the
		// size, 7 as the label and 8 as the icon bytes, which follows the order of arguments
		// passed to insert during the scans.
		Cursor myCursor = appInfoDB.selectNoExclude(orderType);
		for (int i = 0; i < myCursor.getCount(); i++) {
			myCursor.moveToPosition(i);
			File file = new File(myCursor.getString(0));
			// A row whose file is gone is deleted and its "@@" entry is removed from allApks, so
			// the file is scanned again if it reappears.
			if (!file.exists()) {
				appInfoDB.delete(myCursor.getString(0));
				allApks = allApks.replaceFirst(Pattern.quote(myCursor.getString(0) + "@@"), "");
			} else if (file.getAbsolutePath().startsWith(
					apkDirectory.getAbsolutePath())) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				byte[] icon = myCursor.getBlob(8);
				ByteArrayInputStream bis = new ByteArrayInputStream(icon);
				Drawable iconD = Drawable.createFromStream(bis, "");
				map.put("ItemImage", iconD);
				map.put("ItemTitle", myCursor.getString(7));
				map.put("ItemText", myCursor.getString(0));
				map.put("ItemCheckBox", false);
				map.put("ItemKey", myCursor.getString(0));
				map.put("ItemVersion", myCursor.getString(2));
				map.put("ItemSize", getSizeName(myCursor.getLong(4)));
				listItem.add(map);
			}
		}

		listItemAdapter = new MySimpleAdapter(this, listItem,
				R.layout.list_items, new String[] { "ItemImage", "ItemTitle",
						"ItemText", "ItemKey", "ItemVersion" }, new int[] {
						R.id.ItemImage, R.id.ItemTitle, R.id.ItemText,
						R.id.ItemKey, R.id.ItemVersion });
		myListView.setAdapter(listItemAdapter);
		myListView.setSelection(selectItem);
		myCursor.close();
		appInfoDB.close();
		// Saves allApks after any entries for missing files were removed above.
		settings.edit().putString("allApks", allApks).commit();
	}

	/**
	 * Sizes are shown in whole kilobytes unless they exceed 1024 KB; 3,145,728 bytes gives 3072 KB
	 * and "3.00MB", 1,048,576 bytes gives "1024KB" and 500 bytes gives "0KB".
	 */
	public String getSizeName(Long size) {
		String sizeName = "";
		// Integer division drops the remainder, so 1500 bytes shows as 1 KB.
		int kb = (int) (size / 1024);
		if (kb > 1024) {
			Double mb = (kb / 1024.0);
			DecimalFormat df = new DecimalFormat("0.00");
			sizeName = df.format(mb) + "MB";
		} else {
			sizeName = String.valueOf(kb) + "KB";
		}
		return sizeName;
	}

	/**
	 * Walks the tree depth first and collects absolute paths ending in ".apk"; the suffix test is
	 * case sensitive.
	 */
	public List<String> getAPKFiles(File path) {
		List<String> fileList = new ArrayList<String>();
		File[] file = path.listFiles();
		// listFiles returns null for a path that is not a readable directory, which yields an
		// empty list.
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				if (file[i].isDirectory()) {
					fileList.addAll(getAPKFiles(file[i]));
				} else {
					if (file[i].getAbsolutePath().endsWith(".apk")) {
						fileList.add(file[i].getAbsolutePath());
					}
				}
			}
		}
		return fileList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 to 5 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, getString(R.string.batch_install)).setIcon(
				R.drawable.ic_menu_add);
		menu.add(0, 1, 1, getString(R.string.delete)).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(0, 2, 2, getString(R.string.selectAll)).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0, 3, 3, getString(R.string.refresh)).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(0, 4, 4, getString(R.string.setting)).setIcon(
				R.drawable.ic_menu_preferences);
		menu.add(0, 5, 5, getString(R.string.sort_by)).setIcon(
				R.drawable.ic_menu_view);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// One installer activity is started per selected path, in selection order.
			List<String> selectApps = listItemAdapter.getSelectApps();
			Iterator<String> it = selectApps.iterator();
			while (it.hasNext()) {
				String filePath = it.next();
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				FastAppInstall.this.startActivityForResult(intent,
						INSTALL_RESULT_CODE);
			}
			break;
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FastAppInstall.this);
			builder.setTitle(getString(R.string.delete));
			builder.setMessage(getString(R.string.sure_delete));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							List<String> selectApps = listItemAdapter
									.getSelectApps();
							Iterator<String> it = selectApps.iterator();
							AppInfoDB appInfoDB = new AppInfoDB(
									FastAppInstall.this);
							SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
							String allApks = settings.getString("allApks", "");
							while (it.hasNext()) {
								String filePath = it.next();
								File file = new File(filePath);
								// A database row and its allApks entry are removed only when the
								// file itself was deleted.
								if (file.delete()) {
									appInfoDB.delete(filePath);
									allApks = allApks.replaceFirst(Pattern.quote(filePath + "@@"), "");
								}
							}
							appInfoDB.close();
							settings.edit().putString("allApks", allApks).commit();
							// Both buttons end with showAll, so the list is rebuilt from the
							// database after the dialog closes.
							showAll();
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showAll();
						}
					});
			builder.create().show();
			break;
		case 2:
			// Checks every row in listItem, including rows hidden by the search filter.
			selectAll();
			break;
		case 3:
			refresh();
			break;
		case 4:
			Intent configIntent = new Intent();
			// Opens the settings screen, where the scan directory can be changed; onResume reloads
			// the list afterwards.
			configIntent.setClass(this, Config.class);
			configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(configIntent);
			break;
		case 5:
			showDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showDialog() {
		final CharSequence[] sortTypes = new CharSequence[] {
				getString(R.string.sort_size_desc),
				getString(R.string.sort_size_asc),
				getString(R.string.sort_date_desc),
				getString(R.string.sort_date_asc),
				getString(R.string.sort_name_desc),
				getString(R.string.sort_name_asc) };
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(
				FastAppInstall.this);
		alt_bld.setTitle("Order Type");
		// The saved index preselects the current order, with 2 matching the "modifyDate desc"
		// default.
		int choiceItem = getSharedPreferences("Preference", MODE_PRIVATE).getInt(
				"choiceItem", 2);
		alt_bld.setSingleChoiceItems(sortTypes, choiceItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						SharedPreferences settings = getSharedPreferences(
								"Preference", MODE_PRIVATE);
						// Each choice index is stored along with the order string it maps to, so
						// the dialog and showAll stay in step.
						settings.edit().putInt("choiceItem", item).commit();
						switch (item) {
						case 0:
							settings.edit().putString("orderType", "size desc")
									.commit();
							break;
						case 1:
							settings.edit().putString("orderType", "size asc")
									.commit();
							break;
						case 2:
							settings.edit()
									.putString("orderType", "modifyDate desc")
									.commit();
							break;
						case 3:
							settings.edit()
									.putString("orderType", "modifyDate asc")
									.commit();
							break;
						case 4:
							settings.edit()
									.putString("orderType", "appName desc")
									.commit();
							break;
						case 5:
							settings.edit()
									.putString("orderType", "appName asc")
									.commit();
							break;
						}
						// The dialog closes as soon as a choice is made, and the list is reloaded
						// in the new order.
						alert.cancel();
						showAll();
					}
				});
		alert = alt_bld.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Results are not inspected here; the list is refreshed by onResume when the installer
		// returns.
		super.onActivityResult(reqCode, resultCode, data);
	}
}
