package tw.melveren.sqlitebookmark;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class SqlBmkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sql_bmk);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sql_bmk, menu);
		// Returning true is what makes the menu inflated from R.menu.sql_bmk appear.
		return true;
	}

}
