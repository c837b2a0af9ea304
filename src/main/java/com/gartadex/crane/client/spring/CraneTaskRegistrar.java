/*
 * Collects @Crane tasks by task id and, when afterPropertiesSet is called, hands them to a
 * ScheduleManager found in the application context, so the context must be set first. A
 * user-defined manager gets the tasks registered and merged into its existing jobs, and then its
 * task node re-registers. The internal manager instead takes the task map as its whole job set and
 * is initialized.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.ITaskHandler;
import com.gartadex.crane.client.ScheduleManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

public class CraneTaskRegistrar implements InitializingBean, ApplicationContextAware {

    private final Log logger = LogFactory.getLog(getClass());
    private ApplicationContext applicationContext;

    /**
     * Keyed by the resolved task name; each value wraps one CraneTask.
     */
    private Map<String, ITaskHandler> craneTasks;

    public CraneTaskRegistrar() {
        craneTasks = new HashMap<String, ITaskHandler>();
    }

    public void addCraneTask(String taskid, CraneTask task) {
        // A repeated task id replaces the earlier handler.
        craneTasks.put(taskid, new CraneAnnotationTaskHandler(task));
    }

    public void registerScheduleManager() {
        String[] matchedBeanNames = applicationContext.getBeanNamesForType(ScheduleManager.class);
        // Fails when the context holds no ScheduleManager bean.
        Assert.notEmpty(matchedBeanNames);
        String finalBeanName = matchedBeanNames[0];
        // With several managers, the last name that is not the internal one wins, so a
        // user-defined manager takes precedence over the internal one.
        if (matchedBeanNames.length > 1) {
            for (String name : matchedBeanNames) {
                if (!"com.gartadex.crane.client.internalScheduleManager".equals(name)) {
                    finalBeanName = name;
                }
            }
        }
        ScheduleManager scheduleManager = applicationContext.getBean(finalBeanName, ScheduleManager.class);
        Map<String, ITaskHandler> originITaskHandler = scheduleManager.getInitedJobs();
        if (!"com.gartadex.crane.client.internalScheduleManager".equals(finalBeanName)) {
            for (Map.Entry<String, ITaskHandler> entry : craneTasks.entrySet()) {
                ScheduleManager.register(entry.getKey(), entry.getValue());
            }
            // merge the @Crane tasks into the user-defined manager's jobs
            originITaskHandler.putAll(craneTasks);
            logger.info(String.format("re-register tasks %s", ScheduleManager.getRegisteredJobs()));
            scheduleManager.getTaskNode().registry();
        } else {
            // For the internal manager, the @Crane tasks become its whole job map. An init failure
            // is logged and fails the context refresh.
            scheduleManager.setInitedJobs(craneTasks);
            try {
                scheduleManager.init();
            } catch (Exception e) {
                logger.fatal(e);
                throw new IllegalStateException("Crane-Client: ScheduleManager init failed", e);
            }
        }
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        // Called from the post-processor's finishRegistration rather than by the container,
        // because this registrar is created with new.
        registerScheduleManager();
    }
}
