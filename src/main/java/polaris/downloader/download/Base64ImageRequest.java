/*
 * A request for content already in hand: its content values report status 200 with total and
 * current bytes both set to the given size, so it is stored as complete.
 */
package polaris.downloader.download;

import android.content.ContentValues;

public class Base64ImageRequest extends Request {

	long size = 0;

	public Base64ImageRequest(String uri, String mimeType, String fileName, long size, String mediaType) {
		super(uri);
		this.size = size;
		setMimeType(mimeType);
		setDescription(mediaType);
		setFileName(fileName);
	}

	@Override
	ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		values.put("status", 200);
		values.put("total_bytes", size);
		values.put("current_bytes", size);

		return values;
	}
}
