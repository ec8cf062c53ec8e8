package tw.belrovo.FastAppInstall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: the folder entered here is stored under apkDirectory. */
public class Config extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.config);
	}
}
