/*
 * Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), which no registry here
 * serves. Written from the app's calls only. A BarcodeDetector reads the barcodes of a frame's
 * luminance plane with zxing core (PlanarYUVLuminanceSource, HybridBinarizer, MultiFormatReader,
 * several per frame through GenericMultipleBarcodeReader). setBarcodeFormats: 0 reads every format
 * zxing knows; otherwise bit i (1 << i) selects com.google.zxing.BarcodeFormat.values()[i].
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        if (formats != 0) {
            List<BarcodeFormat> wanted = new ArrayList<>();
            for (BarcodeFormat format : BarcodeFormat.values()) {
                // Bits follow zxing's enum order, not Mobile Vision's Barcode constants, so
                // Barcode.QR_CODE (256) selects another format here.
                if (format.ordinal() < 31 && (formats & (1 << format.ordinal())) != 0) {
                    wanted.add(format);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        }
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame.getNv21(), frame.getWidth(),
                frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            Result[] results = new GenericMultipleBarcodeReader(reader)
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
            for (Result result : results) {
                found.append(found.size(), new Barcode(result.getText(), result.getText()));
            }
        } catch (NotFoundException e) {
            // nothing readable in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
            // zxing needs no context
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
