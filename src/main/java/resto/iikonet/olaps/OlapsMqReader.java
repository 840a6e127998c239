/*
 * Answers OLAP report requests that arrive as commands on a message queue, for the service name
 * "olaps". onRabbitMqMessage picks a handler from the command name and passes it the raw string
 * body and the instance's ObjectMapper. Each static handler validates the body if it needs one,
 * calls OlapReportsApiService, and serializes the result with the same mapper into a response
 * object. Jackson I/O failures are wrapped in IikoBizRequestProcessException, while validation
 * failures propagate as IllegalArgumentException. Handlers keep no state of their own, so the
 * order of calls does not matter.
 */
package resto.iikonet.olaps;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.JacksonContextResolver;
import resto.api.v2.report.OlapReportsApiService;
import resto.api.v2.report.dto.OlapReportSettingDto;
import resto.back.reports.olap.OlapReportColumn;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.Report;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;

/**
 * Обработчик запросов RabbitMQ для получения OLAP отчетов
 */
public class OlapsMqReader implements IIikoBizMqRequestProcessor {

    /**
     * Command names are compared with equalsIgnoreCase in onRabbitMqMessage, so "GETOLAP" and
     * "getolap" both select the getOlap handler.
     */
    private static final String CMD_GET_OLAP = "getOlap";
    private static final String CMD_GET_OLAP_COLUMNS = "getOlapColumns";
    private static final String CMD_GET_OLAP_PRESETS = "getOlapPresets";
    private static final String CMD_GET_OLAP_BY_PRESET = "getOlapByPreset";

    /**
     * One mapper per reader instance, used both to parse request bodies and to write every
     * response payload, so all commands share the same serialization settings.
     */
    private ObjectMapper objectMapper = JacksonContextResolver.createMapper(false);

    /**
     * Protected, so instances can only be created from this package or by subclasses.
     */
    protected OlapsMqReader() {
    }

    @Override
    public boolean isEnabledForChain() {
        return true;
    }

    @Override
    public String getServiceName() {
        return "olaps";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        // A null command name matches none of the branches, because equalsIgnoreCase returns false
        // for null, and it falls through to the exception below with "null" in the message.
        if (CMD_GET_OLAP.equalsIgnoreCase(command.getCommand())) {
            return getOlapResponse(objectMapper, command.getBody());
        } else if (CMD_GET_OLAP_COLUMNS.equalsIgnoreCase(command.getCommand())) {
            return getOlapColumnsResponse(objectMapper, command.getBody());
        } else if (CMD_GET_OLAP_PRESETS.equalsIgnoreCase(command.getCommand())) {
            return getOlapPresetsResponse(objectMapper);
        } else if (CMD_GET_OLAP_BY_PRESET.equalsIgnoreCase(command.getCommand())) {
            return getPresetOlapResponse(objectMapper, command.getBody());
        }
        throw new IikoBizRequestProcessException(
                "Unknown olaps command: " + command.getCommand());
    }

    /**
     * Возвращет список колонок для OLAP отчета.
     *
     * @param olapReportTypeAsString - тип OLAP отчета, для которого будет получен набор колонок.
     */
    private static OlapReportColumnsResponse getOlapColumnsResponse(ObjectMapper objectMapper,
                                                                    @Nullable String olapReportTypeAsString) {
        try {
            // The IllegalArgumentException is thrown inside the try but is not a
            // JsonProcessingException, so the caller receives it unwrapped.
            if (StringUtils.isEmpty(olapReportTypeAsString)) {
                throw new IllegalArgumentException("olapReportTypeAsString can't be null or empty");
            }
            // Locale.ROOT makes the upper-casing independent of the JVM default locale, so a body
            // such as "sales" always becomes "SALES" before the name lookup.
            final OlapReports reportType = OlapReports.valueOf(olapReportTypeAsString.toUpperCase(Locale.ROOT));
            final Map<String, OlapReportColumn> reportColumns = OlapReportsApiService.getOlapColumns(reportType);
            // The whole column map becomes one JSON object string.
            return new OlapReportColumnsResponse(objectMapper.writeValueAsString(reportColumns));
        } catch (JsonProcessingException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Метод возращает ответ на запрос OLAP отчета
     *
     * @param olapReportSettingAsString - тип OLAP отчета и его настройки.
     */
    private static OlapReportResponse getOlapResponse(ObjectMapper objectMapper,
                                                      @Nullable String olapReportSettingAsString) {
        try {
            if (StringUtils.isEmpty(olapReportSettingAsString)) {
                throw new IllegalArgumentException("olapReportSettingAsString can't be null or empty");
            }
            // The body must be JSON matching OlapReportSettingDto, and it is converted into the
            // engine's OlapReportSetting before the report is built.
            final OlapReportSettingDto reportSettingDto = objectMapper
                    .readValue(olapReportSettingAsString, OlapReportSettingDto.class);
            final OlapReportSetting reportSetting = reportSettingDto.convertToReportSetting();
            final Report report = OlapReportsApiService.getOlapReport(reportSetting, true);
            // Rows and summary are serialized separately, so the response carries two independent
            // JSON strings rather than one combined document.
            return new OlapReportResponse(
                    objectMapper.writeValueAsString(report.getData()),
                    objectMapper.writeValueAsString(report.getSummaryJson()));
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Метод возращает ответ на запрос OLAP отчета
     *
     * @param presetOlapReportRequestAsString - тип OLAP отчета и его настройки.
     */
    private static OlapReportResponse getPresetOlapResponse(ObjectMapper objectMapper,
                                                            @Nullable String presetOlapReportRequestAsString) {
        try {
            if (StringUtils.isEmpty(presetOlapReportRequestAsString)) {
                throw new IllegalArgumentException("presetOlapReportRequestAsString can't be null or empty");
            }
            // The body supplies a preset id and a date range kept as strings, and these are passed
            // through to the preset report unchanged.
            final PresetOlapReportRequest reportSetting = objectMapper
                    .readValue(presetOlapReportRequestAsString, PresetOlapReportRequest.class);
            final Report report = OlapReportsApiService.getOlapReportByPreset(
                    reportSetting.getPresetId(),
                    true,
                    reportSetting.getDateFromAsStr(),
                    reportSetting.getDateToAsStr()
            );
            return new OlapReportResponse(
                    objectMapper.writeValueAsString(report.getData()),
                    objectMapper.writeValueAsString(report.getSummaryJson()));
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Takes no body; any command body sent with getOlapPresets is ignored.
     */
    private static OlapPresetsResponse getOlapPresetsResponse(ObjectMapper objectMapper) {
        try {
            final Collection<OlapReportSettingDto> presets = OlapReportsApiService.getAllOlapPresets();
            // Each preset is written as its own JSON string, so the response holds a list of JSON
            // texts rather than a single array. If there are no presets, the list is empty.
            final List<String> serializedPresets = new ArrayList<>();
            for (OlapReportSettingDto preset : presets) {
                serializedPresets.add(objectMapper.writeValueAsString(preset));
            }
            return new OlapPresetsResponse(serializedPresets);
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }
}
