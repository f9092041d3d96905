package com.valtevik.translator.api;

import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.jobs.execution.TranslationJobContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for mapping between internal TranslationJob and API AITranslationJob objects.
 * 
 * <p>This mapper provides clean separation between internal model and API representation,
 * ensuring that internal domain objects are not directly exposed to external systems.</p>
 *
 */
public final class AITranslationJobMapper {

    /**
     * Private constructor prevents instantiation of utility class.
     */
    private AITranslationJobMapper() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // calls.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Converts an internal TranslationJob to an API AITranslationJob.
     * 
     * @param job The internal translation job to convert.
     * @return The API translation job representation.
     * @throws IllegalArgumentException if job is null.
     */
    public static AITranslationJob toApiJob(TranslationJob job) {
        // Rejected up front so the failure names the argument instead of surfacing as a
        // NullPointerException mid-build.
        if (job == null) {
            throw new IllegalArgumentException("Translation job cannot be null");
        }

        // Neither the context nor getTranslationReport() is null-checked, so a job missing either
        // one throws NullPointerException during mapping.
        TranslationJobContext context = job.getContext();
        
        // Progress counts come from two sources: translatedUnits from the context but totalUnits
        // from the job itself. Path objects are turned into strings, and a null path stays null
        // rather than becoming "null".
        return AITranslationJob.builder()
                .jobId(job.getJobId())
                .jobName(job.getJobName())
                .state(job.getState())
                .currentPhase(context.getCurrentPhase())
                .translatedUnits(context.getTranslatedUnits())
                .totalUnits(job.getTotalTranslationUnits())
                .totalChunks(context.getTotalChunks())
                .translatedChunks(context.getTranslatedChunks())
                .origXliffFileName(job.getOrigXliffFileName())
                .currentTranslatedFileName(job.getCurrentTranslatedFileName())
                .configurationName(job.getConfigurationName())
                .createdTime(context.getCreatedTime())
                .endTime(context.getEndTime())
                .lastUpdateTime(context.getLastUpdateTime())
                .translationDuration(job.getTranslationReport().getDurationMs())
                .lastExceptionMessage(context.getLastExceptionMessage())
                .initialXliffFilePath(job.getInitialXliffFilePath())
                .initialMemoryFilePath(job.getInitialMemoryFilePath())
                .initialUserPromptFilePath(job.getInitialUserPromptFilePath())
                .translationSettingsID(job.getTranslationSettingsID())
                .xliffPath(job.getXliffPath() != null ? job.getXliffPath().toString() : null)
                .memoryPath(job.getMemoryPath() != null ? job.getMemoryPath().toString() : null)
                .taskUserInstructionsPath(job.getTaskUserInstructions() != null ? job.getTaskUserInstructions().toString() : null)
                .maxTokensLimit(job.getMaxTokensLimit())
                .estimatedTokens(job.getEstimatedTokens())
                .build();
    }

    /**
     * Converts a list of internal TranslationJob objects to API AITranslationJob objects.
     * 
     * @param jobs The list of internal translation jobs to convert.
     * @return The list of API translation job representations.
     * @throws IllegalArgumentException if jobs is null.
     */
    public static List<AITranslationJob> toApiJobList(List<TranslationJob> jobs) {
        if (jobs == null) {
            throw new IllegalArgumentException("Jobs list cannot be null");
        }

        // Keeps the input order and returns a new list, which is empty for an empty input. A null
        // element makes toApiJob throw, so the whole conversion fails.
        return jobs.stream()
                .map(AITranslationJobMapper::toApiJob)
                .collect(Collectors.toList());
    }
}
