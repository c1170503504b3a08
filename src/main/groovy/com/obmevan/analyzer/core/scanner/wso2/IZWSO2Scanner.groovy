package com.obmevan.analyzer.core.scanner.wso2

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.FileFilterUtils
import org.apache.commons.io.filefilter.IOFileFilter
import org.apache.commons.io.filefilter.TrueFileFilter

class IZWSO2Scanner extends IZScanner {

    IZWSO2Scanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    /**
     * Perform scanning process
     * @param projectPath absolute path to the project
     * @throws AnalyzerException if the project cannot be analyzed
     */
    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if (!analysis.isValidProject()) {
                return null
            }
            init()
            def rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, WSO2Constants.WSO2_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        analysis
    }

    @Override
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    /**
     * For an WSO2 application we assume that they follow the default Maven project structure.
     * The resources are under src/main/resources. All the configurations are under src/main/synapse-config.
     * We will have a set of directories under src/main/synapse-config directory;
     * 1) api  2) endpoints  3) sequences 4) proxy-services ...etc
     *
     * 1. Find the directory containing artifact.xml and resolve src/main/resources from it
     * 2. Resolve src/main/synapse-config from the same directory
     * 3. Set the project type to "wso2"
     * 4. Set the project Handler file as pom.xml
     * @param projectPath root directory of the project
     * @return the project handler file, or null if the project structure is not found
     */
    @Generated
    def setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists()) {
            return null
        }
        analysis.projectDir = projectPath
        IOFileFilter fileFilter = FileFilterUtils.nameFileFilter(WSO2Constants.CONFIGS_SRC_DIR_IDENTIFIER)
        Collection files = FileUtils.listFiles(projectPath, fileFilter, TrueFileFilter.TRUE)
        if (!files || files.isEmpty()) {
            return null
        }
        File configDir = files.iterator().next().getParentFile()
        analysis.srcResourcesDirectory = new File(configDir, WSO2Constants.CONFIGS_RESOURCES_DIR)
        analysis.projectType = "wso2"
        analysis.projectVersion = "4.x"
        analysis.srcDirectory = new File(configDir, WSO2Constants.CONFIGS_SRC_DIR)
        analysis.projectHandlerFile = new File(projectPath, WSO2Constants.METADATA_FILE)
    }

    def init() {
        WSO2ConfigurationParser wso2ConfigurationParser = new WSO2ConfigurationParser(analysis)
        wso2ConfigurationParser.parse()
    }

}
