// Printer part of the co-processor stand-in (CoProcessor): answers the 1B-xx commands that
// com.evretec.command.printer.PrinterCommand sends and keeps every dot row it prints (384 dots a
// row), so that a run can look at the printed page: rows(), writePng(File), clear().
// Dot blocks (1B-50 kind 4D) are printed as sent; text (kinds 5A, 4A) is drawn with the printer's
// font through FreeTypeLib, barcodes and QR codes (1B-57) with zxing. The status byte it answers
// is the field status: 0 ready, PAPER_OUT or TOO_HOT refuse to print, as the device does.
package coprocessor;

import com.evretec.freetype.FreeTypeLib;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PrinterHandler implements CoProcessor.Handler {
	public static final int WIDTH = 384;
	public static final int PAPER_OUT = 0x08, TOO_HOT = 0x20;
	private static final String FONT = "system/fonts/fzzdx.ttf";

	/** The status byte the printer answers with. */
	public volatile int status;
	private final List<boolean[]> rows = new ArrayList<>();
	private final Map<Integer, Integer> parameters = new HashMap<>();
	private int font = 1, align = 1;

	@Override
	public synchronized CoProcessor.Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		CoProcessor.Fields f = new CoProcessor.Fields(params);
		switch (cmd[1]) {
		case 0x47: // status
		case 0x55: // wait for the end of printing
			return CoProcessor.Reply.ok(new byte[] {(byte) status});
		case 0x50: // print a block
		case 0x57: // print a barcode
			if (status == 0) {
				if (cmd[1] == 0x50) block(f); else barcode(f);
			}
			return CoProcessor.Reply.ok(new byte[] {(byte) status});
		case 0x49: // ready
			return CoProcessor.Reply.ok(new byte[0]);
		case 0x51: // write a parameter
			parameters.put(f.b(), f.b());
			return CoProcessor.Reply.ok(new byte[0]);
		case 0x52: // read a parameter
			return CoProcessor.Reply.ok(new byte[] {(byte) (int) parameters.getOrDefault(f.b(), 0)});
		case 0x53: // font
			font = f.b();
			return CoProcessor.Reply.ok(new byte[0]);
		case 0x54: // alignment
			align = f.b();
			return CoProcessor.Reply.ok(new byte[0]);
		case 0x46: // 4C feeds lines of 24 dot rows, 42 feeds back (the kept page keeps its rows)
			if (f.b() == 0x4C) blank(f.b() * 24);
			return CoProcessor.Reply.ok(new byte[0]);
		default:
			return null;
		}
	}

	private void block(CoProcessor.Fields f) {
		int kind = f.b();
		f.fixed(2);
		byte[] header = f.llvar();
		f.fixed(8);
		byte[] data = f.llvar();
		if (kind == 0x4D) { // width, height, x offset: 2 BCD bytes each; rows of (width + 7) / 8 bytes
			int width = bcd(header, 0), height = bcd(header, 2), offset = bcd(header, 4), perRow = (width + 7) / 8;
			for (int r = 0; r < height; r++) {
				boolean[] row = new boolean[WIDTH];
				for (int x = 0; x < width && offset + x < WIDTH; x++) {
					int i = r * perRow + x / 8;
					row[offset + x] = i < data.length && (data[i] & (0x80 >> (x % 8))) != 0;
				}
				rows.add(row);
			}
		} else if (kind == 0x5A || kind == 0x4A) {
			text(new String(data, Charset.forName("GBK")));
		} else if (kind == 0x4F) { // a black band
			for (int r = 0; r < 38; r++) {
				boolean[] row = new boolean[WIDTH];
				Arrays.fill(row, true);
				rows.add(row);
			}
		} // kind FF prints the image whose blocks were printed as they came
	}

	/** Fonts 1..4: Chinese 16, 16, 24, 24 dots; ASCII 16, 24, 16, 24 dots high, half as wide. */
	private void text(String s) {
		FreeTypeLib ft = new FreeTypeLib();
		if (ft.init(FONT) != 0) return;
		try {
			List<int[]> line = new ArrayList<>();
			int width = 0;
			for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
				int cp = s.codePointAt(i);
				int size = cp < 255 ? (font == 2 || font == 4 ? 24 : 16) : (font >= 3 ? 24 : 16);
				int w = cp < 255 ? size / 2 : size;
				if (cp == '\n' || width + w > WIDTH) {
					textLine(ft, line, width);
					line.clear();
					width = 0;
					if (cp == '\n') continue;
				}
				line.add(new int[] {cp, size, w});
				width += w;
			}
			textLine(ft, line, width);
		} finally {
			ft.deinit();
		}
	}

	private void textLine(FreeTypeLib ft, List<int[]> line, int width) {
		int height = 0;
		for (int[] c : line) height = Math.max(height, c[1]);
		int x = align == 2 ? (WIDTH - width) / 2 : align == 3 ? WIDTH - width : 0;
		boolean[][] band = new boolean[height][WIDTH];
		for (int[] c : line) {
			byte[] glyph = ft.getCharMonoBitmap(c[0], c[1]);
			for (int y = 0; glyph != null && y < c[1]; y++) {
				for (int gx = 0; gx < c[2]; gx++) {
					int p = y * c[1] + gx;
					if ((glyph[p / 8] & (0x80 >> (p % 8))) != 0) band[height - c[1] + y][x + gx] = true;
				}
			}
			x += c[2];
		}
		rows.addAll(Arrays.asList(band));
	}

	/** Width byte (module size), height byte, type (2 BCD bytes: 1 is 2-D), algorithm (FF: QR), data. */
	private void barcode(CoProcessor.Fields f) throws Exception {
		int module = Math.max(1, f.b()), height = f.b(), type = bcd(f.fixed(2), 0), algorithm = f.b();
		String content = new String(f.llvar(), Charset.forName("GBK"));
		BitMatrix m;
		if (type == 1 || algorithm == 0xFF) {
			m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0);
			height = m.getHeight() * module;
		} else {
			m = new Code128Writer().encode(content, BarcodeFormat.CODE_128, 0, 1);
		}
		int width = m.getWidth() * module, x0 = align == 2 ? (WIDTH - width) / 2 : align == 3 ? WIDTH - width : 0;
		for (int y = 0; y < height; y++) {
			boolean[] row = new boolean[WIDTH];
			for (int x = 0; x < width; x++) {
				if (x0 + x >= 0 && x0 + x < WIDTH) row[x0 + x] = m.get(x / module, Math.min(y / module, m.getHeight() - 1));
			}
			rows.add(row);
		}
	}

	private void blank(int n) {
		for (int i = 0; i < n; i++) rows.add(new boolean[WIDTH]);
	}

	private static int bcd(byte[] b, int at) {
		return at + 1 < b.length ? ((b[at] >> 4) & 0x0F) * 1000 + (b[at] & 0x0F) * 100 + ((b[at + 1] >> 4) & 0x0F) * 10 + (b[at + 1] & 0x0F) : 0;
	}

	/** The printed page so far, one boolean a dot (true is black). */
	public synchronized List<boolean[]> rows() {
		return new ArrayList<>(rows);
	}

	public synchronized void clear() {
		rows.clear();
	}

	/** Writes the printed page as a black-on-white PNG, 384 dots wide. */
	public synchronized void writePng(File file) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, Math.max(1, rows.size()), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < WIDTH; x++) image.setRGB(x, y, y < rows.size() && rows.get(y)[x] ? 0xFF000000 : 0xFFFFFFFF);
		}
		ImageIO.write(image, "png", file);
	}
}
