/*
 * Mode 1 passes "operations" to the parent and other modes pass "hospitals". createHandler gives
 * mode 0 a hospital-code parser and other modes an operation-code parser.
 */
package app.sync;

import android.content.Context;

public final class FavouritesTable extends SettingsFetcher
{
	public final int mode;
	
	public FavouritesTable(Context context, int mode)
	{
		super(context, mode != 1 ? "hospitals" : "operations");
		this.mode = mode;
	}
	
	@Override
	public DataHandler createHandler()
	{
		switch (mode)
		{
		case 0:
			return new SpecialtyCodesHandler(this);
		default:
			return new SpecialtyCodesHandler(this, 0);
		}
	}
}
