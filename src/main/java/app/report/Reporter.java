package app.report;

/**
 * Made by M3U8DataSource when a report of its reads is pending.
 */
public class Reporter {
}
