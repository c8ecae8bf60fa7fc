/*
 * Drives the trial flow as a state machine: state 0 chooses a plan, and states 1 to 6 each handle
 * one plan, matching plan codes 25 to 30. When next is set, each event with a non-negative code is
 * offered to it first, and the current state's handler runs only if it returns -2. In state 0, a
 * -1 event resolves the plan through FreeTrialState and dispatches it as an AppEvent, and events
 * 25 to 30 move to states 1 to 6. In a plan state, -1 shows the plan code and its remaining
 * allowance on the page, and 12 starts timing and dispatches event 43.
 */
package wrapper;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.rms.RecordStoreException;

public class TrialCommandHandler extends StateMachine
{

	private AppController host;

	private StateMachine next;

	public TrialCommandHandler( AppController host )
	{
		// Starts in state 0, plan selection.
		super( ( short ) 0 );
		this.host = host;
	}

	/** Results: -1 means the command was handled, -2 means it was not. */
	protected short transition( short state, Event command )
	{
		int result = -2;

		// Negative codes such as -1 and -2 skip the delegate and go straight to the state handler.
		if ( command.getCode() > -1 && next != null )
		{
			result = next.handle( command );
		}

		if ( result == -2 )
		{
			// A state outside 0..6 leaves the result at -2, meaning not handled.
			switch ( state )
			{
				case 0:
					result = handlePlanCommand( command );
					break;

				case 1:
					result = handleTimeTrial( command );
					break;

				case 2:
					result = handlePlayCountTrial( command );
					break;

				case 3:
					result = handleTrialRenewal( command );
					break;

				case 4:
					result = handleTrialExtension( command );
					break;

				case 5:
					result = handleTrialReset( command );
					break;

				case 6:
					result = handleTrialExpiry( command );
					break;
			}
		}

		return ( short ) result;
	}

	private short handlePlanCommand( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					// Any failure while resolving or dispatching is shown rather than thrown.
					short plan = host.createRequestFactory().resolvePlan();
					host.dispatch( new AppEvent( plan ) );
				}
				catch ( Throwable t )
				{
					host.showError( t );
				}
				break;

			// Plan codes 25 to 30 map in order to states 1 to 6.
			case 25:
				setState( ( short ) 1 );
				break;

			case 26:
				setState( ( short ) 2 );
				break;

			case 27:
				setState( ( short ) 3 );
				break;

			case 28:
				setState( ( short ) 4 );
				break;

			case 29:
				setState( ( short ) 5 );
				break;
			case 30:
				setState( ( short ) 6 );
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handleTimeTrial( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					FreeTrialState trialState = host.createRequestFactory();
					int minutesRemaining = trialState.getRemainingPeriodMinutes();
					// The page gets the plan code followed by the amount left, e.g. {25, 45} for
					// 45 minutes.
					int[] codes = {25, minutesRemaining};

					host.getPage().showCodes( codes, ( short ) 1 );
					host.getPage().setStep( ( short ) 1 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			case 12:
				try
				{
					// Period minutes times 60000 gives milliseconds, e.g. 30 gives 1800000; a
					// one-week maximum of 604800000 still fits in an int before widening.
					long delay = host.createRequestFactory().getPeriodMinutes() * 1000 * 60;
					Timer timer = new Timer();
					// The task is given the store and record 11, first runs after one minute and
					// then repeats every minute.
					timer.schedule( DisplayManager.createTask( delay, host.getStore(), ( short ) 11 ), 60000, 60000 );
					host.dispatch( new AppEvent( ( short ) 43 ) );
				}
				catch ( RecordStoreException e )
				{
					host.showError( e );
				}
				break;

			case -2:
				// -2 drops the delegate.
				next = null;
				break;

			case 44:
				// 44 returns to plan selection.
				setState( ( short ) 0 );
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handlePlayCountTrial( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -2:
				next = null;
				break;

			case -1:
				try
				{
					FreeTrialState trialState = host.createRequestFactory();
					int numPlaysRemaining = trialState.getRemainingPlays();
					int[] codes = {26, numPlaysRemaining};

					host.getPage().showCodes( codes, ( short ) 1 );
					host.getPage().setStep( ( short ) 1 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			case 44:
				setState( ( short ) 0 );
				break;

			case 12:
				try
				{
					RecordManager store = host.getStore();
					// Counts this play in record 19 and resets record 11 to zero before the timer
					// starts, with a one-hour delay passed to the task.
					store.writeNumber( 19, host.createRequestFactory().getPlaysUsed() + 1L );
					store.writeLong( 11, 0L );
					Timer timer = new Timer();
					long delay = 1000 * 60 * 60;
					timer.schedule( DisplayManager.createTask( delay, host.getStore(), ( short ) 11 ), 60000, 60000 );
					host.dispatch( new AppEvent( ( short ) 43 ) );
				}
				catch ( RecordStoreException e )
				{
					host.showError( e );
				}
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handleTrialRenewal( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					FreeTrialState trialState = host.createRequestFactory();
					int minutesLeft = trialState.getRemainingMinutes();
					int[] codes = {27, minutesLeft};

					host.getPage().showCodes( codes, ( short ) 1 );
					host.getPage().setStep( ( short ) 1 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			case 12:
				try
				{
					// Renewal and extension use the host's ping scheduling instead of a local
					// timer.
					host.scheduleRepeatPing();
					host.dispatch( new AppEvent( ( short ) 43 ) );
				}
				catch ( RecordStoreException e )
				{
					host.showError( e );
				}
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handleTrialExtension( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					FreeTrialState trialState = host.createRequestFactory();
					int playsLeft = trialState.getRemainingSecondaryPlays();
					int[] codes = {28, playsLeft};

					host.getPage().showCodes( codes, ( short ) 1 );
					host.getPage().setStep( ( short ) 1 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			case 12:
				try
				{
					host.scheduleFirstPing();
					host.dispatch( new AppEvent( ( short ) 43 ) );
				}
				catch ( RecordStoreException e )
				{
					host.showError( e );
				}
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handleTrialReset( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					// Reset shows only its code, with no remaining amount.
					int[] codes = {29};

					host.getPage().showCodes( codes, ( short ) 1 );
					host.getPage().setStep( ( short ) 1 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			case 12:
				host.dispatch( new AppEvent( ( short ) 43 ) );
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	private short handleTrialExpiry( Event command )
	{
		int result = -1;

		switch ( command.getCode() )
		{
			case -1:
				try
				{
					int[] codes = {30};

					// Expiry shows only its code at step 2 and handles no 12 event, so 12 returns
					// -2 here.
					host.getPage().showCodes( codes, ( short ) 2 );
					host.getPage().setStep( ( short ) 2 );
				}
				catch ( IOException e )
				{
					host.showError( e );
				}
				break;

			default:
				result = -2;
		}

		return ( short ) result;
	}

	public void onIdle()
	{
		// Passes the idle call to the delegate and drops it, then releases the host.
		if ( next != null )
		{
			next.onIdle();
			next = null;
		}

		host = null;
	}
}
