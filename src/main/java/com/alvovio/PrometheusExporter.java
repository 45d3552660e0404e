/*
 * Turns the JSON summary returned by a MetricsCollector into Prometheus text exposition output.
 * generate first copies the summary into ToolMetric and MetricsSummary values through
 * extractMetrics. generatePrometheusOutput then writes two global counters and three per-tool
 * families labelled by tool name, passing each label through escapeLabel.
 */
package com.alvovio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PrometheusExporter {

    /**
     * 表示单个工具的指标数据。
     *
     * <ul>
     *   <li>{@code tool} — 工具名称</li>
     *   <li>{@code requests} — 该工具被调用的总次数</li>
     *   <li>{@code errors} — 该工具的总失败次数</li>
     *   <li>{@code avgLatencyMs} — 该工具请求的平均延迟（毫秒）</li>
     * </ul>
     */
    public static class ToolMetric {
        public final String tool;
        public final long requests;
        public final long errors;
        public final long avgLatencyMs;

        public ToolMetric(String tool, long requests, long errors, long avgLatencyMs) {
            this.tool = tool;
            this.requests = requests;
            this.errors = errors;
            this.avgLatencyMs = avgLatencyMs;
        }
    }

    /**
     * The per-tool list is kept in the order of the JSON "tools" array, and samples are written in
     * that order.
     */
    public static class MetricsSummary {
        public final long totalRequests;
        public final long totalErrors;
        public final List<ToolMetric> toolMetrics;

        public MetricsSummary(long totalRequests, long totalErrors, List<ToolMetric> toolMetrics) {
            this.totalRequests = totalRequests;
            this.totalErrors = totalErrors;
            this.toolMetrics = toolMetrics;
        }
    }

    public String generate(MetricsCollector metrics) {
        MetricsSummary summary = extractMetrics(metrics);
        return generatePrometheusOutput(summary);
    }

    MetricsSummary extractMetrics(MetricsCollector metrics) {
        JsonObject summary = metrics.getSummary();
        // Gson's getAsJsonPrimitive returns null for an absent key, so a missing totalRequests or
        // totalErrors ends in a NullPointerException. An absent "tools" array instead yields an
        // empty list.
        long totalRequests = summary.getAsJsonPrimitive("totalRequests").getAsLong();
        long totalErrors = summary.getAsJsonPrimitive("totalErrors").getAsLong();

        List<ToolMetric> toolMetrics = new ArrayList<>();
        JsonArray tools = summary.getAsJsonArray("tools");
        if (tools != null) {
            for (int i = 0; i < tools.size(); i++) {
                // Each element must be an object with tool, requests, errors and avgLatencyMs; a
                // missing field fails the same way as the totals above.
                JsonObject tool = tools.get(i).getAsJsonObject();
                String toolName = tool.getAsJsonPrimitive("tool").getAsString();
                long requests = tool.getAsJsonPrimitive("requests").getAsLong();
                long errors = tool.getAsJsonPrimitive("errors").getAsLong();
                long avgLatencyMs = tool.getAsJsonPrimitive("avgLatencyMs").getAsLong();
                toolMetrics.add(new ToolMetric(toolName, requests, errors, avgLatencyMs));
            }
        }

        return new MetricsSummary(totalRequests, totalErrors, toolMetrics);
    }

    String generatePrometheusOutput(MetricsSummary summary) {
        StringBuilder sb = new StringBuilder();

        sb.append("# HELP mcp_requests_total Total MCP requests\n");
        sb.append("# TYPE mcp_requests_total counter\n");
        // Each family is HELP, TYPE, its samples, then a blank line; the latency family comes last
        // and ends without one.
        sb.append("mcp_requests_total ").append(summary.totalRequests).append("\n\n");

        sb.append("# HELP mcp_errors_total Total MCP errors\n");
        sb.append("# TYPE mcp_errors_total counter\n");
        sb.append("mcp_errors_total ").append(summary.totalErrors).append("\n\n");

        sb.append("# HELP mcp_tool_requests_total Requests per tool\n");
        sb.append("# TYPE mcp_tool_requests_total counter\n");
        // With no tools, the HELP and TYPE lines are still written but no samples follow.
        for (ToolMetric tm : summary.toolMetrics) {
            sb.append("mcp_tool_requests_total{tool=\"").append(escapeLabel(tm.tool)).append("\"} ");
            sb.append(tm.requests).append("\n");
        }
        sb.append("\n");

        sb.append("# HELP mcp_tool_errors_total Errors per tool\n");
        sb.append("# TYPE mcp_tool_errors_total counter\n");
        for (ToolMetric tm : summary.toolMetrics) {
            sb.append("mcp_tool_errors_total{tool=\"").append(escapeLabel(tm.tool)).append("\"} ");
            sb.append(tm.errors).append("\n");
        }
        sb.append("\n");

        sb.append("# HELP mcp_tool_latency_ms Average latency per tool in ms\n");
        // Declared a gauge rather than a counter because an average can go down as well as up.
        sb.append("# TYPE mcp_tool_latency_ms gauge\n");
        for (ToolMetric tm : summary.toolMetrics) {
            sb.append("mcp_tool_latency_ms{tool=\"").append(escapeLabel(tm.tool)).append("\"} ");
            sb.append(tm.avgLatencyMs).append("\n");
        }

        return sb.toString();
    }

    String escapeLabel(String value) {
        // A null tool name produces the label tool="".
        if (value == null) return "";
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. For example, a"b\ becomes a\"b\\, and a newline becomes the two
        // characters \n.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
}
