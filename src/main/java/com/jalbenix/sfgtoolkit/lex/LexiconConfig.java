/*
 * OWNER configuration that loads only the first existing source in the listed order; the
 * lexification-files key defaults to an empty string.
 */
package com.jalbenix.sfgtoolkit.lex;

import java.util.List;

import org.aeonbits.owner.Config;

@Config.LoadPolicy(Config.LoadType.FIRST)
@Config.Sources({
    "file:~/.lex-config.properties",
    "file:lex-config.properties",
    "file:config/lex-config.properties",
    "classpath:lex-config.properties",
    "classpath:sfgtoolkit-config/lex-config.properties"
})
public interface LexiconConfig extends Config{
    @Key("lexification-files")
    @DefaultValue("")
    List<String> lexificationFiles();
}
