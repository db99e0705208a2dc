package my.com.calvono.rebana.core.domain;

/**
 * @deprecated Use {@link StepObjectSpec} for entity classes and
 * {@link StepDataSpec} for data holders.
 *
 * <p>{@code StepSpec<S>} is kept so existing code isn't
 * broken.  Migrate before removing.</p>
 *
 * @param <S> step state enum type
 */
@Deprecated(since = "1.0.3", forRemoval = true)
@SuppressWarnings("rawtypes")
public interface StepSpec<S extends Enum<S>>
        extends StepDataSpec<S> {
}
