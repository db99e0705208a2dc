package my.com.calvono.rebana.workflow.domain.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import my.com.calvono.rebana.identity.domain.dao.PrincipalDao;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;

/**
 * Reads the principal a candidate body names, {"id": ...} or a bare id, as the stored principal:
 * PrincipalEntity is abstract, so Jackson cannot build one itself. Spring's handler instantiator
 * creates it with the PrincipalDao. An unknown id gives no principal.
 */
public class CandidatePrincipalDeserializer extends JsonDeserializer<PrincipalEntity> {

    private final PrincipalDao principalDao;

    public CandidatePrincipalDeserializer(PrincipalDao principalDao) {
        this.principalDao = principalDao;
    }

    @Override
    public PrincipalEntity deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.readValueAsTree();
        // {"id": 5} and a bare 5 both give id 5. An object without "id", or with "id": null, gives
        // no principal.
        JsonNode id = node.isObject() ? node.get("id") : node;
        // asLong also accepts a textual number, so "12" is read as 12.
        return id == null || id.isNull() ? null : principalDao.findById(id.asLong());
    }
}
