package compat;

/**
 * Deprecated alias of {@link successor.AliasTwoReplacement}.
 */
@Deprecated
public class LegacyAliasTwo extends successor.AliasTwoReplacement {
}
