/*
 * Holds strings in a SparseArray keyed by int ids. The nested builder fills it from other
 * instances, from maps keyed by each key's hashCode, and from asset files of id and string pairs.
 * Lookups go by id, by key string through its hashCode, or by Android resource id through a lazily
 * loaded table that maps resource ids to string ids. getStringOrResId tries the key first and
 * falls back to the resource id.
 */
package stringres;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.telegram.tgnet.SerializedData;

public class StringResources {
	private final SparseArray strings;
	public static final StringResources DEFAULT = new StringResources();
	/**
	 * Static, loaded once on the first resource-id lookup and then shared by every instance.
	 */
	private static SparseIntArray resourceIds;

	public static class Builder {
		private SparseArray strings;

		public Builder mergeFrom(StringResources res) {
			if (this.strings == null) {
				// The first source is cloned, so the builder never changes res; later sources
				// overwrite matching ids.
				this.strings = StringResources.getStrings(res).clone();
				return this;
			}

			for (int i = 0, s = StringResources.getStrings(res).size(); i < s; i++) {
				int key= StringResources.getStrings(res).keyAt(i);
				String value = (String)StringResources.getStrings(res).valueAt(i);
				strings.put(key, value);
			}

			return this;
		}

		public Builder addMap(HashMap<String, String> map) {
			if (this.strings == null) {
				this.strings = new SparseArray<>(map.size());

				ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
				// Sorting by hash lets append add keys in ascending order; later maps use put,
				// overwriting entries with the same hash.
				Collections.sort(entries, Comparator.comparingInt(entry -> entry.getKey().hashCode()));

				for (Map.Entry<String, String> entry : entries) {
					strings.append(entry.getKey().hashCode(), entry.getValue());
				}

			} else {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					strings.put(entry.getKey().hashCode(), entry.getValue());
				}
			}

			return this;
		}

		public Builder loadAssets(Context context, String assetName) {
			try {
				strings = loadAssetStrings(context, assetName, strings);
			} catch (Exception ignored) {}
			return this;
		}

		public StringResources build() {
			// The built instance keeps the builder's array itself, so further builder calls also
			// change it.
			return new StringResources(this);
		}
	}

	static SparseArray loadAssetStrings(Context context, String assetName, SparseArray strings) throws IOException {
		return readStrings(context, assetName, strings);
	}

	private static SparseArray readStrings(Context context, String assetName, SparseArray strings) throws IOException {
		try (InputStream fin = new BufferedInputStream(context.getAssets().open(assetName));) {
			SerializedData data = new SerializedData(fin);
			int stringsCount = data.readInt32(true);

			// A fresh array is filled with append; an existing one takes put, so file entries
			// replace matching ids.
			if (strings == null) {
				strings = new SparseArray<>(stringsCount);
				for (int i = 0; i < stringsCount; i++) {
					strings.append(data.readInt32(true), data.readString(true));
				}
			} else {
				for (int i = 0; i < stringsCount; i++) {
					strings.put(data.readInt32(true), data.readString(true));
				}
			}
		}

		return strings;
	}

	private static SparseIntArray loadResourceIds(Context context) {
		try (InputStream fin = new BufferedInputStream(context.getResources().getAssets().open("string_resource_ids.bin"));) {
			SerializedData data = new SerializedData(fin);
			int count = data.readInt32(true);
			SparseIntArray ids = new SparseIntArray(count);
			for (int i = 0; i < count; i++) {
				ids.append(data.readInt32(true), data.readInt32(true));
			}
			return ids;
		} catch (IOException e) {
			// A missing or unreadable id table surfaces as an unchecked exception from
			// getStringByResId.
			throw new RuntimeException(e);
		}
	}

	private StringResources() {
		this.strings = new SparseArray<>();
	}

	private StringResources(Builder builder) {
		this.strings = builder.strings != null ? builder.strings : new SparseArray<>();
	}

	static SparseArray getStrings(StringResources res) {
		return res.strings;
	}

	public String getStringById(int resId) {
		return (String)this.strings.get(resId);
	}

	public String getStringByResId(Context context, int resId) {
		if (context == null || resId == 0) {
			return null;
		}

		if (resourceIds == null) {
			resourceIds = loadResourceIds(context);
		}

		// 0 is the default for unmapped ids, so it marks a missing mapping.
		int stringId = resourceIds.get(resId);
		if (stringId == 0) return null;
		return getStringById(stringId);
	}

	public String getStringByKey(String resKey) {
		if (resKey == null) {
			return null;
		}
		// Keys are looked up by hashCode, matching how addMap stored them.
		return getStringById(resKey.hashCode());
	}

	public String getStringOrResId(Context context, String resKey, int resId) {
		String string = null;
		if (resKey != null) {
			string = getStringByKey(resKey);
		}

		if (string == null && resId != 0) {
			return getStringByResId(context, resId);
		}

		return string;
	}
}
