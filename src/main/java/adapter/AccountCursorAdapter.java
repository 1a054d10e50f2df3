package adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;

/**
 * The alert profiles (profile table) as a list: one row of text per profile, its "name". The
 * profile pickers (ProfileActivity, AccountPickerDialog2) show it on the dark dialog background,
 * hence the white text.
 */
public final class AccountCursorAdapter extends CursorAdapter {

    public AccountCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_text, parent, false);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        TextView text = row.findViewById(R.id.txt);
        text.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        text.setTextColor(Color.WHITE);
    }
}
