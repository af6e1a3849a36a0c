package utils;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher to override only the callbacks one needs; the others do nothing. */
public abstract class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
