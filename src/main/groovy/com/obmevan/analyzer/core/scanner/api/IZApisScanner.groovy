package com.obmevan.analyzer.core.scanner.api

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated
import org.apache.commons.io.FileUtils

class IZApisScanner extends IZScanner {
    private final String API_CONFIGURATIONS_KEY = 'API_CONFIGURATIONS'

    IZApisScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        if (projectPath == null || !projectPath.exists()) {
            return analysis
        }
        List<Analysis> results = []
        List<Analysis> apis = getAllAPIs(projectPath)
        apis.each { api ->
            scanRequest.projectPath = projectPath
            IZApiScanner apiScanner = new IZApiScanner(rules, scanRequest)
            apiScanner.analysis.projectVersion = api.projectVersion
            apiScanner.analysis.projectType = api.projectType
            apiScanner.analysis.projectHandlerFile = api.projectHandlerFile
            Analysis apiAnalysis = apiScanner.scanProject(api.projectHandlerFile.getParentFile())
            if (apiAnalysis) results.add(apiAnalysis)
        }
        analysis.projectDir = projectPath
        mergeResults(results)
    }

    @Override
    Analysis getMetaData(File projectPath) {
        def apis = getAllAPIs(projectPath)
        if (!apis.isEmpty())
            return apis.get(0)
        analysis

    }

    private List<Analysis> getAllAPIs(File projectPath) {
        List<Analysis> analysisList = []
        if(!projectPath) return analysisList
        //Without API includes in the project, fall back to the first API found in the configured include paths.
        List<File> analyzerApis = ApiUtil.getIncludes(projectPath)
        if (analyzerApis.isEmpty() && scanRequest?.projectSettings?.includePaths && !scanRequest?.projectSettings?.includePaths.isEmpty() ) {
            Object projectPaths = scanRequest?.projectSettings?.includePaths.split(',')
            for (String pp in projectPaths) {
                if (!analysisList.isEmpty()) return analysisList
                File includeProjectPath = new File(pp)
                if (includeProjectPath.exists()) {
                    List<File> apiFiles = FileUtils.listFiles(includeProjectPath, (String[]) ApiConstants.API_FILE_EXTENSION_TYPES.toArray(), false)
                    for (File apiFile in apiFiles) {
                        Analysis analysis = ApiUtil.findApiType(apiFile)
                        if (analysis.projectType) {
                            analysisList.add(analysis)
                            return analysisList
                        }
                    }
                }
            }
            return analysisList
        }
        return ApiUtil.getAllAPIs(projectPath)
    }

    @Generated
    private Analysis mergeResults(List<Analysis> analysisList){
        ApiConfigurations configurations = new ApiConfigurations()
        analysisList.each { res ->
            analysis.scanResults.putAll(res.scanResults)
            ApiConfigurations apiConf = res.parsedConfiguration.get(API_CONFIGURATIONS_KEY)
            if (apiConf) {
                configurations.get().put(res.projectHandlerFile.getAbsolutePath(), apiConf.get().get(res.projectHandlerFile.getAbsolutePath()))
                configurations.getResolved().put(res.projectHandlerFile.getAbsolutePath(), apiConf.getResolved().get(res.projectHandlerFile.getAbsolutePath()))
                configurations.getDocument().put(res.projectHandlerFile.getAbsolutePath(), apiConf.getDocument().get(res.projectHandlerFile.getAbsolutePath()))
            }
        }
        if (!analysisList.isEmpty()){
            analysis.projectVersion = analysisList.get(0).projectVersion
            analysis.projectType = analysisList.get(0).projectType
        }
        analysis.parsedConfiguration.put(API_CONFIGURATIONS_KEY,configurations)
        analysis
    }
}
