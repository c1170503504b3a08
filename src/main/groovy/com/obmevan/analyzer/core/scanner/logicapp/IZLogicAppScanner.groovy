package com.obmevan.analyzer.core.scanner.logicapp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

import java.util.stream.Collectors

/**
 * Analyzes Azure LogicApp
 */
class IZLogicAppScanner extends IZScanner {

    // Key/Type for LogicApp
    static final String LOGIC_APP_KEY = 'logic_app'

    // Default LogicApp project version
    static final String DEFAULT_PROJECT_VERSION = '1.0.0'

    /**
     * file names to match for logic app projects
     */
    static final List<String> LOGIC_APP_FILENAMES = ['workflow.json', 'definition.json', 'connections.json', 'host.json']

    /**
     * <p/>
     * File name ends with for consumption app projects
     * - {AppName}logicapp.json
     */
    static final String CONSUMPTION_APP_ENDS_WITH_FILENAME = 'logicapp.json'

    IZLogicAppScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if (!analysis.isValidProject()) return analysis
            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, LogicAppConstants.LOGIC_APP_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    /**
     * Scan JSON String
     * @param configuration
     * @return the analysis
     * @throws AnalyzerException
     */
    @Generated
    Analysis scanJsonString(String configuration, String fileName) throws AnalyzerException {
        try {
            LogicAppConfigurationParser logicAppConfigurationParser = new LogicAppConfigurationParser(new File(fileName), analysis)
            logicAppConfigurationParser.parseJsonString(configuration, fileName)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, LogicAppConstants.LOGIC_APP_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning configuration", e)
        }
        return analysis
    }

    /**
     * Scan project and return MetaData
     * @param projectPath path to the project
     * @return analysis
     * @throws AnalyzerException
     */
    @Override
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        LogicAppConfigurationParser logicAppConfigurationParser = new LogicAppConfigurationParser(projectPath, analysis)
        return logicAppConfigurationParser.parse()
    }

    /**
     * <p/>
     * Set project properties to analysis
     *  - Project type
     *  - Project Version
     *  - Project Directory
     *  - Project Handler
     *
     * @param projectPath The project path
     */
    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists()) return
        analysis.projectDir = projectPath
        analysis.projectHandlerFile = projectPath
        analysis.projectType = LOGIC_APP_KEY
        if (projectPath.isDirectory()) {
            List workflowFiles = getFilesList(projectPath)
            if (!workflowFiles.isEmpty()) {
                analysis.projectVersion = DEFAULT_PROJECT_VERSION
            }
        } else if (FilenameUtils.getExtension(projectPath.getName()) == 'json') {
            analysis.projectVersion = DEFAULT_PROJECT_VERSION
        }
    }

    /**
     * <p/>
     * Get json files related to Logic Apps
     *
     * @param projectPath The root project path
     * @return json file list
     */
    static def getFilesList(File projectPath) {
        Collection files = FileUtils.listFiles(projectPath, ['json'] as String[], true)
        List workflowFiles = files.stream()
                .filter { f ->
                    LOGIC_APP_FILENAMES.contains(f.getName())
                            || f.getName().endsWith(CONSUMPTION_APP_ENDS_WITH_FILENAME)
                }.collect(Collectors.toList())
        return workflowFiles
    }
}
