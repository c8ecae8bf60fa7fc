/*
 * Works out which trial plan applies and how much of it is left, using application properties and
 * numbered records in the host's store. resolvePlan takes the stored plan from computeState. For
 * plans 27 and 28, computeState compares a stored int with the value and kind parsed from the
 * stored receipt and drops to 30 on a mismatch. validatePlan then drops to 30 when the plan's
 * remaining allowance is zero or less. detectTrialPlan picks a plan only from which trial
 * properties are present, and record reads fall back to a default value when a record is missing
 * or unreadable.
 */
package wrapper;

import com.jamba.engine.RecordHasNoDataException;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Defines a set of methods to retrieve a wide variety of 'state' combinations unique to a freemium
 * trial experience.
 */
public class FreeTrialState
{

	protected final AppController host;
	/**
	 * Presence of this property marks a time trial; its value is the period length in minutes.
	 */
	protected final String periodMinsKey = "jamba-pas-freeTrialPeriodMins";
	/**
	 * Presence of this property marks a play-count trial; its value is the number of plays
	 * allowed.
	 */
	protected final String playCountKey = "jamba-pas-freeTrialPlayCount";

	public FreeTrialState( AppController host )
	{
		this.host = host;
	}

	public short resolvePlan() throws IOException, RecordStoreException
	{
		// Store and receipt errors from computeState reach the caller, while the allowance checks
		// in validatePlan fall back to defaults instead of throwing.
		short estimate = computeState();

		return validatePlan( estimate );
	}

	/** Reads the stored plan and checks the refill and extension plans against the stored receipt. */
	public short computeState() throws IOException, RecordStoreException
	{
		short estimate;

		RecordManager store = host.getStore();
		String txnID = host.getRequiredProperty( "TransactionID" );
		short currentPlan = ( short ) store.readInt( 23 );

		// The do/while(false) runs its body exactly once.
		do
		{
			// Plans 25, 26 and 30 are returned as stored without reading the receipt.
			if ( currentPlan == 26 || currentPlan == 25
							|| currentPlan == 30 )
			{
				estimate = currentPlan;
			}
			else
			{
				// Every other plan reads the stored receipt and parses it with a codec built for
				// the required TransactionID property.
				byte[] encoded = store.readRecord();

				LicenseCodec repairTool = host.createLicenseCodec( txnID );

				Receipt result = repairTool.parse( encoded, txnID );

				// Plan 27 survives only if record 22 equals the receipt value and the receipt kind
				// is 1; e.g. record 22 = 60 with receipt value 60 and kind 1 keeps 27, while kind
				// 2 turns it into 30.
				if ( currentPlan == 27 )
				{
					if ( store.readInt( 22 ) != result.value
									|| result.kind != 1 )
					{
						currentPlan = 30;
					}
				}
				else if ( currentPlan == 28 )
				{
					// Plan 28 checks record 21 against the receipt value and requires kind 2.
					if ( store.readInt( 21 ) != result.value
									|| result.kind != 2 )
					{
						currentPlan = 30;
					}
				}

				// Any other plan that reaches here, such as 29, is returned unchanged after
				// parsing.
				estimate = currentPlan;
			}

		} while ( false );

		return estimate;
	}

	public short detectTrialPlan()
	{
		boolean timeTrial = ( host.getAppProperty( periodMinsKey ) != null );
		boolean playTrial = ( host.getAppProperty( playCountKey ) != null );
		short estimatedPlan = 30;

		// A period property wins when both properties are present; with neither, the result is 30.
		if ( timeTrial )
		{
			estimatedPlan = 25;
		}
		else if ( playTrial )
		{
			estimatedPlan = 26;
		}

		return estimatedPlan;
	}

	public int getUsedMinutes()
	{
		// Record 11 holds milliseconds, and dividing by 60000 gives whole minutes, e.g. 150000
		// gives 2. A missing record reads as Integer.MAX_VALUE ms, which is 35791 minutes, far
		// beyond the one-week maximum period.
		return ( int ) ( readRecordLong( ( short ) 11, Integer.MAX_VALUE ) / 60000L );
	}

	public int getRemainingPeriodMinutes()
	{
		int variable = 0;

		try
		{
			// Clamped at zero, e.g. a period of 120 with 150 used gives 0 rather than -30.
			variable = Math.max( getPeriodMinutes() - getUsedMinutes(), 0 );
		}
		catch ( Throwable t )
		{
			// Any failure is shown to the user and 0 is returned.
			host.showError( t );
		}

		return variable;
	}

	public int getPeriodMinutes()
	{
		int result;

		String value = host.getAppProperty( periodMinsKey );

		if ( value == null )
		{
			return 0;
		}

		try
		{
			result = Integer.parseInt( value );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}

		// Values above one week (10080 minutes) or below zero count as no period, as do missing or
		// non-numeric values.
		if ( result > ( ( 60 * 24 * 7 ) ) || result < 0 )
		{
			return 0;
		}

		return result;
	}

	public int getPlayCount()
	{
		int result;

		String value = ( host ).getAppProperty( playCountKey );

		if ( value == null )
		{
			return 0;
		}

		try
		{
			result = Integer.parseInt( value );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}

		// Only 0 to 10 plays are accepted; anything else reads as 0.
		if ( result > 10 || result < 0 )
		{
			return 0;
		}

		return result;
	}

	public int getRemainingPlays()
	{
		// Not clamped, so a missing record 19 gives a large negative number; validatePlan treats
		// any value of zero or less as used up.
		return getPlayCount() - getPlaysUsed();
	}

	public int getPlaysUsed()
	{
		return readRecordInt( 19, Integer.MAX_VALUE );
	}

	public int getElapsedPeriodMinutes()
	{
		// Record 12 is converted from milliseconds to minutes the same way as record 11.
		return ( int ) ( readRecordLong( ( short ) 12, Integer.MAX_VALUE ) / 60000L );
	}

	public int getRemainingMinutes()
	{
		return Math.max( 0, getStoredMinutes() - getElapsedPeriodMinutes() );
	}

	public int getStoredMinutes()
	{
		// Defaults to 0, so a missing record 22 leaves no minutes remaining.
		return readRecordInt( 22, 0 );
	}

	public int getPlaysLimit()
	{
		return readRecordInt( 20, Integer.MAX_VALUE );
	}

	public int getRemainingSecondaryPlays()
	{
		// Record 21 minus record 20, clamped at zero; e.g. 5 and 2 give 3, and a missing record 20
		// gives 0.
		return Math.max( 0, getSecondaryLimit() - getPlaysLimit() );
	}

	public int getSecondaryLimit()
	{
		return readRecordInt( 21, 0 );
	}

	/** Reads an int record, or returns resetValue when it is missing or unreadable. */
	private int readRecordInt( int code, int resetValue )
	{
		int result;

		try
		{
			result = host.getStore().readInt( code );
		}
		catch ( RecordHasNoDataException e )
		{
			result = resetValue;
		}
		catch ( RecordStoreException e )
		{
			result = resetValue;
		}

		return result;
	}

	/** Reads a long record, or returns resetValue when it is missing or unreadable. */
	private long readRecordLong( short code, long resetValue )
	{
		long variable;

		try
		{
			variable = host.getStore().readLong( code );
		}
		catch ( RecordHasNoDataException e )
		{
			variable = resetValue;
		}
		catch ( RecordStoreException e )
		{
			variable = resetValue;
		}

		return variable;
	}

	/** Falls back to the locked plan when the given plan has nothing left. */
	private short validatePlan( short value )
	{
		short result = value;

		// Plans outside 25 to 28, including 29 and 30, pass through unchanged.
		switch ( value )
		{
			case 25:
				if ( getRemainingPeriodMinutes() <= 0 )
				{
					result = 30;
				}
				break;

			case 26:
				if ( getRemainingPlays() <= 0 )
				{
					result = 30;
				}
				break;

			case 27:
				if ( getRemainingMinutes() <= 0 )
				{
					result = 30;
				}
				break;

			case 28:
				if ( getRemainingSecondaryPlays() <= 0 )
				{
					result = 30;
				}
				break;
		}

		return result;
	}
}
