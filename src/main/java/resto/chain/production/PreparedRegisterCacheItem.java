/*
 * The cached change of one prepared product at one workshop store, held by PreparedRegisterCache
 * under its store and product pair.
 */
package resto.chain.production;

import resto.db.DataClass;

@DataClass
public class PreparedRegisterCacheItem {

    public PreparedRegisterCacheItem() {
    }
}
