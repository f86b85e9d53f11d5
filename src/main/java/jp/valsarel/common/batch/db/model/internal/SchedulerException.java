/*
 * Error raised by the list parser and the scheduler, passing only a message up to NyxException.
 */
package jp.valsarel.common.batch.db.model.internal;

import jp.valsarel.NyxException;

public class SchedulerException  extends NyxException
{
	private static final long serialVersionUID = 187298387836772050L;

	public SchedulerException(String message)
	{
		super(message);
	}
}
