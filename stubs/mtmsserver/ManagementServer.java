// Stand-in for the terminal-management server (it commands terminals, so it is not rebuilt).
// Listens on 127.0.0.1 and serves the update files in one folder, each named
// "<programid>_<version>.<ext>", as driver tasks (type 3) in the framing ConnectionHelper and
// DownloadHelper use: a 2-byte big-endian length, the 11-byte head, a TLV body; a download's
// reply is followed by the file's bytes from the asked offset. Each reply goes out in one write.
// Tasks whose program and version the terminal reports installed are left out.
// Start: java -cp target/classes mtmsserver.ManagementServer FOLDER [PORT]
package mtmsserver;

import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves one request frame per accepted connection and then closes it, echoing the request's
 * 11-byte head unchanged; type 00 gets status 00, type 03 gets the task list built from the
 * folder, type 04 gets the file's metadata followed by its bytes or status D1 when no file
 * matches, and any other type gets status 01.
 */
public class ManagementServer extends Thread {
	private static final int HEAD = 11;
	private final File folder;
	private final ServerSocket server;

	public ManagementServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public static void main(String[] args) throws Exception {
		ManagementServer s = new ManagementServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9100);
		System.out.println("management server on 127.0.0.1:" + s.getPort() + " serving " + args[0]);
		s.join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(new DataInputStream(s.getInputStream()), new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
			} catch (Exception e) {
				// a broken exchange ends that connection only
			}
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws Exception {
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		byte[] head = new byte[HEAD];
		System.arraycopy(frame, 0, head, 0, HEAD);
		byte[] body = new byte[frame.length - HEAD];
		System.arraycopy(frame, HEAD, body, 0, body.length);
		Map<String, Pair<Integer, byte[]>> req = TlvUtil.decodingTLV(body);
		Map<String, Pair<Integer, byte[]>> rsp = new HashMap<String, Pair<Integer, byte[]>>();
		String type = text(req, "9F30");
		File file = null;
		long offset = 0;
		if ("00".equals(type)) {
			put(rsp, "9F0F", "00");
		} else if ("03".equals(type)) {
			termInfo(req, rsp);
		} else if ("04".equals(type)) {
			file = find(text(req, "9F3F"), text(req, "9F32"));
			offset = new TagHexValue<Integer>().setTag("9F2B").getValue(req);
			if (file == null) {
				put(rsp, "9F0F", "D1");
			} else {
				String name = file.getName();
				put(rsp, "9F0F", "00");
				put(rsp, "9F24", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
				new TagHexValue<Integer>().setTag("9F25").setValue((int) file.length()).put(rsp);
				new TagHexValue<Integer>().setTag("9F2D").setValue((int) Math.max(0, file.length() - offset)).put(rsp);
				new TagHexValue<Integer>().setTag("9F2B").setValue((int) offset).put(rsp);
			}
		} else {
			put(rsp, "9F0F", "01");
		}
		byte[] tlv = TlvUtil.encodingTLV(rsp);
		out.writeShort(HEAD + tlv.length);
		out.write(head);
		out.write(tlv);
		if (file != null && offset < file.length()) {
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				raf.seek(offset);
				byte[] buf = new byte[4096];
				int n;
				while ((n = raf.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			}
		}
		out.flush();
	}

	private void termInfo(Map<String, Pair<Integer, byte[]>> req, Map<String, Pair<Integer, byte[]>> rsp) throws Exception {
		Set<String> installed = new HashSet<String>();
		byte[] apps = new TagBinaryValue<byte[]>().setTag("BF47").getValue(req);
		for (Pair<String, byte[]> app : TlvUtil.unpackArray(apps)) {
			String[] f = new String(app.getValue()).split("\\|");
			installed.add(f[1] + "|" + (f.length > 4 ? f[4] : ""));
		}
		List<String> tasks = new ArrayList<String>();
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			int sep = name.indexOf('_');
			if (!f.isFile() || sep < 1) {
				continue;
			}
			String id = name.substring(0, sep);
			String version = name.contains(".") ? name.substring(sep + 1, name.lastIndexOf('.')) : name.substring(sep + 1);
			if (!installed.contains(id + "|" + version)) {
				// type|programid|status|paramFlag|paramVsn|vsnFlag|version|md5||mediaFlag|size||size|mediaFlag
				tasks.add("3|" + id + "|1|0||0|" + version + "|" + md5(f) + "||0|" + f.length() + "||" + f.length() + "|0");
			}
		}
		String mirror = "127.0.0.1:" + getPort();
		put(rsp, "9F0F", "00");
		put(rsp, "9F19", mirror);
		put(rsp, "9F1A", mirror);
		new TagHexValue<Integer>().setTag("9F41").setValue(tasks.size()).put(rsp);
		new TagBinaryValue<byte[]>().setTag("BF48").setValue(TlvUtil.packArray(tasks)).put(rsp);
	}

	private File find(String id, String version) {
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			if (f.isFile() && (name.equals(id + "_" + version) || name.startsWith(id + "_" + version + "."))) {
				return f;
			}
		}
		return null;
	}

	private static String md5(File f) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String text(Map<String, Pair<Integer, byte[]>> map, String tag) {
		return new String(new TagBinaryValue<byte[]>().setTag(tag).getValue(map));
	}

	private static void put(Map<String, Pair<Integer, byte[]>> map, String tag, String value) {
		new TagBinaryValue<byte[]>().setTag(tag).setValue(value.getBytes()).put(map);
	}
}
