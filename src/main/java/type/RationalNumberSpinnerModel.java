package type;

import com.srbenoit.type.RationalNumber;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The model for a rational number-based spinner.
 */
public class RationalNumberSpinnerModel implements SpinnerModel {

    /** The synchronization object. */
    private final transient Object synch = new Object();

    /** Minimum value. */
    private transient RationalNumber minimum;

    /** Maximum value. */
    private transient RationalNumber maximum;

    /** If not null, the denominator must be 1 or must be this value raised to an integral power. */
    private transient Integer denMustBePowerOf;

    /** Maximum denominator value. */
    private transient Integer maxDenominator;

    /** Step. */
    private transient RationalNumber step;

    /** Current value. */
    private transient RationalNumber value;

    /** Change listeners. */
    private final transient List<ChangeListener> listeners;

    /**
     * Constructs a new {@code RationalNumberSpinnerModel} to allow values between {@code null} and {@code null} (i.e.
     * unbounded).
     *
     * @param stepSize     the step size
     * @param initialValue the initial value
     */
    public RationalNumberSpinnerModel(final RationalNumber stepSize, final RationalNumber initialValue) {

        // Null bounds mean no minimum and no maximum; the step and initial value must not be null,
        // since stepping and range checks dereference them.
        this(null, null, stepSize, initialValue);
    }

    /**
     * Constructs a new {@code RationalNumberSpinnerModel} to allow values in a specified range.
     *
     * @param minimumValue the minimum value
     * @param maximumValue the maximum value
     * @param stepSize     the step size
     * @param initialValue the initial value
     */
    public RationalNumberSpinnerModel(final RationalNumber minimumValue, final RationalNumber maximumValue,
                                      final RationalNumber stepSize, final RationalNumber initialValue) {

        this.minimum = minimumValue;
        this.maximum = maximumValue;
        this.step = stepSize;
        this.value = initialValue;

        // Capacity 1 because a spinner normally has a single listener, its editor.
        this.listeners = new ArrayList<>(1);
    }

    /**
     * Gets the minimum value or {@code null} if unbounded.
     *
     * @return the minimum value
     */
    public RationalNumber getMinimum() {

        final RationalNumber minimum;

        synchronized (this.synch) {
            minimum = this.minimum;
        }

        return minimum;
    }

    /**
     * Sets the minimum value.
     *
     * @param newMinimum the new minimum value (if above existing maximum, the maximum value is also updated)
     */
    public void setMinimum(final RationalNumber newMinimum) {

        synchronized (this.synch) {
            this.minimum = newMinimum;

            // Keeps minimum <= maximum by pulling the maximum down to the new minimum when they
            // cross.
            if (this.minimum != null && this.maximum != null && this.maximum.compareTo(this.minimum) < 0) {
                this.maximum = newMinimum;
            }

            // Clamps the current value up to the new minimum and notifies listeners; the
            // denominator checks are not reapplied here.
            if (this.minimum != null && this.value.compareTo(this.minimum) < 0) {
                this.value = newMinimum;
                fireChange();
            }
        }
    }

    /**
     * Gets the maximum value or {@code null} if unbounded.
     *
     * @return the maximum value
     */
    public RationalNumber getMaximum() {

        final RationalNumber maximum;

        synchronized (this.synch) {
            maximum = this.maximum;
        }

        return maximum;
    }

    /**
     * Sets the maximum value.
     *
     * @param newMaximum the new maximum value (if below existing minimum, the minimum value is also updated)
     */
    public void setMaximum(final RationalNumber newMaximum) {

        synchronized (this.synch) {
            this.maximum = newMaximum;

            // Keeps minimum <= maximum by pulling the minimum up to the new maximum when they
            // cross.
            if (this.maximum != null && this.minimum != null && this.minimum.compareTo(this.maximum) > 0) {
                this.minimum = newMaximum;
            }

            // Clamps the current value down to the new maximum and notifies listeners.
            if (this.maximum != null && this.value.compareTo(this.maximum) > 0) {
                this.value = newMaximum;
                fireChange();
            }
        }
    }

    /**
     * Gets the value that the fractional part denominator must be.
     *
     * @return null if the denominator can be any integer; if not null, the denominator must be 1 or this value raised
     *         to an integral power
     */
    public Integer getDenomMustBePowerOf() {

        final Integer denMustBePowerOf;

        synchronized (this.synch) {
            denMustBePowerOf = this.denMustBePowerOf;
        }

        return denMustBePowerOf;
    }

    /**
     * Sets the value that the fractional part denominator must be.
     *
     * @param newPowerOf null if the denominator can be any integer; if not null, the denominator must be 1 or this
     *        value raised to an integral power
     */
    public void setDenomMustBePowerOf(final Integer newPowerOf) {

        synchronized (this.synch) {
            this.denMustBePowerOf = newPowerOf;

            // The non-short-circuit | runs the max-denominator check even when the power check
            // changed the value.
            if (checkDenominatorPower() | checkMaxDenominator()) {
                fireChange();
            }
        }
    }

    /**
     * Checks the power of the {@code current} value; if the denominator is not 1 and does not match the required power,
     * adjusts it to round it to the nearest value that would be acceptable.
     *
     * @return true if adjusted; false if denominator already met the requirement
     */
    private boolean checkDenominatorPower() {

        final long denom = this.value.getDenominator();

        boolean changed;

        // A zero denominator (an infinite value) is left alone, since no power can match it.
        if (this.denMustBePowerOf == null || denom == 0L) {
            changed = false;
        } else {
            long power = 1L;

            // Finds the smallest power of the base that is at least denom, e.g. base 2 and denom 3
            // gives power 4. With a base of 1 or less this loop never ends, and a large denom can
            // overflow power.
            while (power < denom) {
                power *= this.denMustBePowerOf.intValue();
            }

            if (denom == power) {
                changed = false;
            } else {
                // Rounds to the nearest multiple of 1/power: 1/3 to quarters gives (1*4 + 1)/3 =
                // 1, so 1/4. floorDiv rounds negative values the same way as positive ones.
                final long newNumer = Math.floorDiv(this.value.getNumerator() * power + denom / 2L,
                        denom);
                this.value = new RationalNumber(newNumer, power);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Gets the maximum denominator when values are entered.
     *
     * @return the maximum denominator ({@code null} if there is no maximum)
     */
    public Integer getMaxDenominator() {

        final Integer maxDenominator;

        synchronized (this.synch) {
            maxDenominator = this.maxDenominator;
        }

        return maxDenominator;
    }

    /**
     * Sets the maximum denominator.
     *
     * @param newMax the new maximum (can be null to indicate no maximum)
     */
    public void setMaxDenominator(final Integer newMax) {

        synchronized (this.synch) {
            this.maxDenominator = newMax;

            if (checkMaxDenominator()) {
                fireChange();
            }
        }
    }

    /**
     * Checks the maximum denominator on the {@code current} value; if the denominator exceeds the maximum, rounds the
     * value to the nearest value with the maximum denominator.
     *
     * @return true if adjusted; false if denominator already met the requirement
     */
    private boolean checkMaxDenominator() {

        boolean changed;

        if (this.maxDenominator == null) {
            changed = false;
        } else {
            final int max = this.maxDenominator.intValue();
            final long denom = this.value.getDenominator();

            if (denom > max) {
                // Rescales to the maximum denominator with rounding: 5/7 with max 4 gives (5*4 +
                // 3)/7 = 3, so 3/4.
                final long newNumer = Math.floorDiv(this.value.getNumerator() * max + denom / 2L,
                        denom);
                this.value = new RationalNumber(newNumer, max);
                changed = true;
            } else {
                changed = false;
            }
        }

        return changed;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    @Override
    public Object getValue() {

        final Object value;

        synchronized (this.synch) {
            value = this.value;
        }

        return value;
    }

    /**
     * Sets the value.
     *
     * @param newValue the new value
     * @throws IllegalArgumentException if the new value is outside the allowed range
     */
    @Override
    public void setValue(final Object newValue) throws IllegalArgumentException {

        synchronized (this.synch) {
            final RationalNumber rat;

            // Accepts a RationalNumber, a parseable String, an Integer or a Long; anything else,
            // null included, is rejected.
            if (newValue instanceof RationalNumber) {
                rat = (RationalNumber) newValue;
            } else if (newValue instanceof String) {
                try {
                    rat = new RationalNumber((String) newValue);
                } catch (final IllegalArgumentException e) {
                    throw new IllegalArgumentException(
                            "Unable to parse RationalNumber from '" + newValue.toString() + "'", e);
                }
            } else if (newValue instanceof Integer) {
                rat = new RationalNumber(((Integer) newValue).intValue());
            } else if (newValue instanceof Long) {
                rat = new RationalNumber(((Long) newValue).longValue());
            } else {
                throw new IllegalArgumentException("Unable to convert "
                        + (newValue == null ? "null" : newValue.getClass().getName())
                        + " to RationalNumber");
            }

            // Runs under the lock, so listeners fired from setCurrentValue are called while the
            // lock is held.
            setCurrentValue(rat);
        }
    }

    /**
     * Sets the value. The value is checked against the current minimum and maximum values. If successful, it is set as
     * the new {@code current} value. If unsuccessful, an exception is thrown and the value is not set.
     *
     * @param newValue the new value to set
     * @throws IllegalArgumentException if the new value is illegal
     */
    private void setCurrentValue(final RationalNumber newValue) throws IllegalArgumentException {

        final RationalNumber old = this.value;
        this.value = newValue;
        checkDenominatorPower();
        checkMaxDenominator();

        // Range is checked after denominator rounding, so rounding cannot move the value past a
        // bound; a refused value leaves the old one in place.
        if (this.minimum != null && this.value.compareTo(this.minimum) < 0) {
            this.value = old;
            throw new IllegalArgumentException(
                    newValue.toString() + " is below the minimum allowed value of " + this.minimum.toString());
        } else if (this.maximum != null && this.value.compareTo(this.maximum) > 0) {
            this.value = old;
            throw new IllegalArgumentException(
                    newValue.toString() + " is above the maximum allowed value of " + this.maximum.toString());
        } else {
            // Fires even when the new value equals the old one; the editor's curValue check
            // absorbs the repeat.
            fireChange();
        }
    }

    /**
     * Gets the next value.
     *
     * @return the next value, or {@code null} if no next value is defined
     */
    @Override
    public Object getNextValue() {

        final Object next;

        synchronized (this.synch) {
            // Returns null at the maximum, which Swing spinners treat as having no next value; the
            // result is not rounded to the denominator rules.
            final RationalNumber tentative = this.value.add(this.step);

            if (this.maximum != null && tentative.compareTo(this.maximum) > 0) {
                next = null;
            } else {
                next = tentative;
            }
        }

        return next;
    }

    /**
     * Gets the previous value.
     *
     * @return the previous value, or {@code null} if no previous value is defined
     */
    @Override
    public Object getPreviousValue() {

        final Object prev;

        synchronized (this.synch) {
            // Returns null below the minimum, so the spinner stops at the bound rather than
            // clamping.
            final RationalNumber tentative = value.subtract(this.step);

            if (this.minimum != null && tentative.compareTo(this.minimum) < 0) {
                prev = null;
            } else {
                prev = tentative;
            }
        }

        return prev;
    }

    /**
     * Adds a {@code ChangeListener}. The change listeners are each fired in response to a state change.
     *
     * @param listener the {@code ChangeListener} to add
     */
    @Override
    public void addChangeListener(final ChangeListener listener) {

        synchronized (this.synch) {
            // Duplicate registrations are ignored, so each listener is notified at most once per
            // change.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Removes a {@code ChangeListener}. The change listeners are each fired in response to a state change.
     *
     * @param listener the {@code ChangeListener} to remove
     */
    @Override
    public void removeChangeListener(final ChangeListener listener) {

        synchronized (this.synch) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notifies all registered listeners of a change. The event instance is only created if there are listeners.
     */
    private void fireChange() {

        // Callers hold the lock, so iterating the listener list here is not interleaved with add
        // or remove from other threads.
        if (!this.listeners.isEmpty()) {
            final ChangeEvent evt = new ChangeEvent(this);

            for (final ChangeListener listener : this.listeners) {
                listener.stateChanged(evt);
            }
        }
    }
}
