/*
 * Abstract content provider base holding a per-thread transaction-active flag.
 */
package cloud.torviria.almohaisany;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();

}
