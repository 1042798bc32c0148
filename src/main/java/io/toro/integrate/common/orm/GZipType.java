package io.toro.integrate.common.orm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@code byte[]} gzipped in a BLOB column.
 */
public class GZipType implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[] {Types.BLOB};
    }

    @Override
    public Class<?> returnedClass() {
        return byte[].class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Arrays.equals((byte[]) x, (byte[]) y);
    }

    @Override
    public int hashCode(Object x) {
        return Arrays.hashCode((byte[]) x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        byte[] zipped = rs.getBytes(names[0]);
        if (zipped == null) {
            return null;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new HibernateException("Unable to unzip a gzipped column", e);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BLOB);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write((byte[]) value);
        } catch (IOException e) {
            throw new HibernateException("Unable to gzip a column", e);
        }
        st.setBytes(index, zipped.toByteArray());
    }

    @Override
    public Object deepCopy(Object value) {
        return value == null ? null : ((byte[]) value).clone();
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return deepCopy(original);
    }
}
