package compat;

/**
 * Deprecated alias of {@link replacement.AliasOneReplacement}.
 */
@Deprecated
public class LegacyAliasOne extends replacement.AliasOneReplacement {
}
