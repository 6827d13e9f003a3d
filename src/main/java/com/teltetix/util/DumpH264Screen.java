/*
 * Copies encoded H.264 output buffers from a MediaCodec into a raw .h264 file on external storage.
 * Call init first to open a file named by UTC minute and frame size, then write once per output
 * buffer, then save to flush and close it; if init could not open the file, write and save skip
 * all file output.
 */
package com.teltetix.util;

import android.media.MediaCodec;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DumpH264Screen {

	private FileOutputStream	mTestOutMp4;

	public DumpH264Screen() {

	}

	public void init(int w, int h) {
		try {

			File file = new File(Environment.getExternalStorageDirectory()
					.getPath(), "QuattroPod_Screen_Record");
			if (!file.exists()) {
				file.mkdirs();
			}
			// Appends, so a second recording within the same minute and size keeps the first.
			mTestOutMp4 = new FileOutputStream(new File(file, getISO8601DateTime(new Date()) + "_" + w + "_" + h + ".h264"), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void write(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
		ByteBuffer encodedBuf = codec.getOutputBuffer(index);
		// Limits the buffer to the codec's valid region, so offset 4 and size 100 copy bytes 4 to
		// 103 into a 100-byte array.
		encodedBuf.position(info.offset);
		encodedBuf.limit(info.offset + info.size);
		byte[] buf = new byte[info.size];
		encodedBuf.get(buf);
		if (mTestOutMp4 != null) {

			try {
				mTestOutMp4.write(buf, 0, buf.length);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public void save() {
		if (mTestOutMp4 != null) {
			try {
				mTestOutMp4.flush();
				mTestOutMp4.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private static final SimpleDateFormat	ISO_8601_DATEFORMAT	= new SimpleDateFormat(
																"yyyy-MM-dd'T'HH:mm'Z'");

	public static String getISO8601DateTime(Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Set on every call so the trailing Z in the file name matches UTC time.
		ISO_8601_DATEFORMAT.setTimeZone(tz);
		return ISO_8601_DATEFORMAT.format(date);
	}

}
