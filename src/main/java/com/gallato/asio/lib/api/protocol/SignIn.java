package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.util.lib.api.Duration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The first record each way on a connection: name, identifier, custom value and keep-alive period. */
public class SignIn implements IRecord {

	private static final int ID = 0x10000001;

	/** Reads sign-in records; null for any other id. */
	public static final IRecordFactory signInFactory = (header, body) -> header.getId() == ID ? new SignIn(body) : null;

	private final String name;
	private final String identifier;
	private final long custom;
	private final Duration keepAlive;

	/** Instantiates a new sign-in. */
	public SignIn(String name, String identifier, long custom, Duration keepAlive) {
		this.name = name;
		this.identifier = identifier;
		this.custom = custom;
		this.keepAlive = keepAlive;
	}

	private SignIn(ByteBuffer b) {
		this(getString(b), getString(b), b.getLong(), new Duration(b.getLong(), Duration.Unit.MILLISECONDS));
	}

	private static String getString(ByteBuffer b) {
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The sender's keep-alive period. */
	public Duration get_keep_alive() {
		return keepAlive;
	}

	/** The custom value (the server's request limit per connection, 0 or less for none). */
	public long custom() {
		return custom;
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public int getBodySize() {
		return 8 + name.getBytes(StandardCharsets.UTF_8).length + identifier.getBytes(StandardCharsets.UTF_8).length + 16;
	}

	@Override
	public void encodeBody(ByteBuffer buffer) {
		for (String s : new String[] { name, identifier }) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			buffer.putInt(bytes.length).put(bytes);
		}
		buffer.putLong(custom).putLong(keepAlive.inMillis());
	}

	@Override
	public String toString() {
		return "SignIn " + name + " " + identifier + " " + custom + " " + keepAlive;
	}
}
