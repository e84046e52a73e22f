// Stand-in for the host's Active Objects plugin: hands on to net.java.ao's EntityManager over H2, with the
// underscore, upper-case table and column names of the real host.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class HostActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;

    public HostActiveObjects(String jdbcUrl) {
        // Table names here carry no AO_ prefix with a hash of the plugin key, unlike the host's
        // Active Objects, which prefixes every plugin table that way.
        entityManager = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").none()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) throws SQLException {
        entityManager.migrate(entities);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return call(() -> entityManager.create(type, params));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(() -> entityManager.find(type, query));
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return call(() -> entityManager.deleteWithSQL(type, criteria, parameters));
    }

    private interface SqlCall<T> {
        T run() throws SQLException;
    }

    private static <T> T call(SqlCall<T> sqlCall) {
        try {
            return sqlCall.run();
        } catch (SQLException e) {
            // SQL failures come out as IllegalStateException here, whereas the host's Active
            // Objects raises its own runtime SQL exception type.
            throw new IllegalStateException(e);
        }
    }
}
