/*
 * A counted, indexed sequence of strings read through getCount and getString.
 */
package wrapper;

public interface StringSource {

	public abstract int getCount();

	public abstract String getString(int i);

}
