/*
 * Wires the consultants settings fetch to a ConsultantHandler, which removes matched entries from
 * uriByGmNum and checks retainedUris when hiding or deleting unmatched rows.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConsultantTable extends SettingsFetcher {
    public ConsultantTable(Context context, HashMap uriByGmNum, HashSet retainedUris) {
        super(context, "consultants");
        this.uriByGmNum = uriByGmNum;
        this.retainedUris = retainedUris;
    }
    /**
     * Holds the caller's map by reference, so the caller sees its entries removed during a parse.
     */
    public Map uriByGmNum = null;
    public Set retainedUris = null;
    
    @Override
    public final DataHandler createHandler() {
        return new ConsultantHandler(this);
    }
}
