/* Stand-in for the outside bolt remoting library (not served by any registry): one message on the wire. */
package com.alipay.remoting.rpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Layout: short magic, byte protocol code, byte kind, int id, byte serializer, byte status,
 * UTF class name ("" for a null body), int length, body bytes. An error response carries the
 * error text (UTF-8) as its body.
 */
final class Frame {

    static final short MAGIC     = 0x5254;
    static final int   MAX_BODY  = 64 * 1024 * 1024;

    static final byte  REQUEST   = 1;
    static final byte  ONEWAY    = 2;
    static final byte  RESPONSE  = 3;
    static final byte  HEARTBEAT = 4;

    static final byte  OK        = 0;
    static final byte  ERROR     = 1;

    byte               protocol;
    byte               kind;
    int                id;
    byte               serializer;
    byte               status    = OK;
    String             className = "";
    byte[]             body      = new byte[0];

    Frame(byte protocol, byte kind, int id, byte serializer) {
        this.protocol = protocol;
        this.kind = kind;
        this.id = id;
        this.serializer = serializer;
    }

    /** A response to this request that carries an error text. */
    Frame errorResponse(String message) {
        Frame response = new Frame(protocol, RESPONSE, id, serializer);
        response.status = ERROR;
        response.body = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
        return response;
    }

    String errorText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(MAGIC);
        out.writeByte(protocol);
        out.writeByte(kind);
        out.writeInt(id);
        out.writeByte(serializer);
        out.writeByte(status);
        out.writeUTF(className);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    static Frame readFrom(DataInputStream in) throws IOException {
        short magic = in.readShort();
        if (magic != MAGIC) {
            throw new IOException("Not a remoting frame (magic " + magic + ")");
        }
        byte protocol = in.readByte();
        byte kind = in.readByte();
        int id = in.readInt();
        Frame frame = new Frame(protocol, kind, id, in.readByte());
        frame.status = in.readByte();
        frame.className = in.readUTF();
        int length = in.readInt();
        if (length < 0 || length > MAX_BODY) {
            throw new IOException("Bad frame body length " + length);
        }
        frame.body = new byte[length];
        in.readFully(frame.body);
        return frame;
    }
}
