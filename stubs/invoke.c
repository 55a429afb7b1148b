/*
 * Stand-in for the native "invoke" library behind pcms2.invoke.ni.nt.InvokeNT, whose real one runs
 * programs on Windows only. This one runs them on Linux: it starts the program in its own process
 * group, watches the group's CPU time and resident memory through /proc, and kills the group when
 * a time, memory or idleness limit is passed. Built by the Maven build into target/libinvoke.so.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define POLL_MICROSECONDS 10000

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *get_string(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return copy_string(env, (jstring) (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;")));
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/*
 * Sums CPU milliseconds (with reaped children) and peak resident bytes since exec (VmHWM) over the
 * process group. The peak the kernel keeps for a child also counts the Java process it was forked
 * from, so it is not used.
 */
static void measure_group(pid_t group, long long *cpu_ms, long long *memory) {
    long ticks = sysconf(_SC_CLK_TCK);
    long long ticks_sum = 0, kilobytes = 0;
    DIR *proc = opendir("/proc");
    struct dirent *entry;
    while (proc != NULL && (entry = readdir(proc)) != NULL) {
        char path[64], line[1024];
        if (entry->d_name[0] < '0' || entry->d_name[0] > '9') continue;
        snprintf(path, sizeof(path), "/proc/%s/stat", entry->d_name);
        FILE *f = fopen(path, "r");
        if (f == NULL) continue;
        size_t n = fread(line, 1, sizeof(line) - 1, f);
        fclose(f);
        line[n] = 0;
        char *p = strrchr(line, ')');
        int pgrp;
        unsigned long utime, stime;
        long cutime, cstime, hwm = 0;
        if (p == NULL || sscanf(p + 2, "%*c %*d %d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu %ld %ld",
                &pgrp, &utime, &stime, &cutime, &cstime) != 5 || pgrp != group) continue;
        ticks_sum += utime + stime + cutime + cstime;
        snprintf(path, sizeof(path), "/proc/%s/status", entry->d_name);
        if ((f = fopen(path, "r")) == NULL) continue;
        while (fgets(line, sizeof(line), f) != NULL && sscanf(line, "VmHWM: %ld", &hwm) != 1);
        fclose(f);
        kilobytes += hwm;
    }
    if (proc != NULL) closedir(proc);
    *cpu_ms = ticks_sum * 1000 / ticks;
    *memory = kilobytes * 1024;
}

static void set_outcome(JNIEnv *env, jobject result, jclass cls, const char *name) {
    jclass outcome_class = (*env)->FindClass(env, "pcms2/services/Outcome");
    jobject outcome = (*env)->GetStaticObjectField(env, outcome_class,
            (*env)->GetStaticFieldID(env, outcome_class, name, "Lpcms2/services/Outcome;"));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "outcome", "Lpcms2/services/Outcome;"), outcome);
}

JNIEXPORT void JNICALL Java_pcms2_invoke_ni_nt_InvokeNT_invoke(JNIEnv *env, jobject self, jobject req,
        jobject callback, jobject result) {
    jclass req_class = (*env)->GetObjectClass(env, req);
    jclass res_class = (*env)->GetObjectClass(env, result);
    char *executable = get_string(env, req, req_class, "executable");
    char *directory = get_string(env, req, req_class, "directory");
    char *output = get_string(env, req, req_class, "outputFile");
    jlong time_limit = (*env)->GetLongField(env, req, (*env)->GetFieldID(env, req_class, "timeLimit", "J"));
    jlong memory_limit = (*env)->GetLongField(env, req, (*env)->GetFieldID(env, req_class, "memoryLimit", "J"));
    jlong idleness_limit = (*env)->GetLongField(env, req, (*env)->GetFieldID(env, req_class, "idlenessLimit", "J"));
    jdouble utilization = (*env)->GetDoubleField(env, req, (*env)->GetFieldID(env, req_class, "requiredUtilization", "D"));
    jobjectArray arguments = (jobjectArray) (*env)->GetObjectField(env, req,
            (*env)->GetFieldID(env, req_class, "arguments", "[Ljava/lang/String;"));
    jsize count = arguments == NULL ? 0 : (*env)->GetArrayLength(env, arguments);

    char **argv = calloc(count + 2, sizeof(char *));
    argv[0] = executable;
    for (jsize i = 0; i < count; i++)
        argv[i + 1] = copy_string(env, (jstring) (*env)->GetObjectArrayElement(env, arguments, i));
    /* A relative path with a directory part is taken from this process's directory, not the program's. */
    char *path = executable;
    if (executable[0] != '/' && strchr(executable, '/') != NULL) {
        char cwd[4096];
        path = malloc(sizeof(cwd) + strlen(executable) + 2);
        sprintf(path, "%s/%s", getcwd(cwd, sizeof(cwd)) ? cwd : ".", executable);
    }

    const char *outcome = "FAIL";
    jboolean terminated = JNI_FALSE;
    int exit_code = 0;
    long long cpu = 0, peak = 0;
    int status = 0, error = 0, pipefd[2] = {-1, -1};
    struct rusage usage;
    memset(&usage, 0, sizeof(usage));

    pid_t pid = pipe2(pipefd, O_CLOEXEC) == 0 ? fork() : -1;
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        setpgid(0, 0);
        int fd = output == NULL ? 1 : open(output, O_WRONLY | O_CREAT | O_TRUNC, 0666);
        if (fd >= 0 && dup2(fd, 1) >= 0 && (fd == 1 || close(fd) == 0) && chdir(directory) == 0) execvp(path, argv);
        error = errno;
        (void) !write(pipefd[1], &error, sizeof(error));
        _exit(127);
    }
    if (pid > 0) {
        setpgid(pid, pid);
        close(pipefd[1]);
        if (read(pipefd[0], &error, sizeof(error)) > 0) {
            wait4(pid, &status, 0, &usage);
        } else {
            const char *killed = NULL;
            long long window_start = now_ms(), window_cpu = 0;
            while (wait4(pid, &status, WNOHANG, &usage) == 0) {
                long long memory;
                measure_group(pid, &cpu, &memory);
                if (memory > peak) peak = memory;
                long long now = now_ms();
                if (time_limit > 0 && cpu > time_limit) killed = "TIME_LIMIT_EXCEEDED";
                else if (memory_limit > 0 && memory > memory_limit) killed = "MEMORY_LIMIT_EXCEEDED";
                else if (idleness_limit > 0 && now - window_start >= idleness_limit) {
                    if (cpu - window_cpu < utilization * idleness_limit) killed = "IDLENESS_LIMIT_EXCEEDED";
                    window_start = now;
                    window_cpu = cpu;
                }
                if (killed != NULL) {
                    kill(-pid, SIGKILL);
                    wait4(pid, &status, 0, &usage);
                    terminated = JNI_TRUE;
                    break;
                }
                usleep(POLL_MICROSECONDS);
            }
            long long used = usage.ru_utime.tv_sec * 1000LL + usage.ru_utime.tv_usec / 1000
                    + usage.ru_stime.tv_sec * 1000LL + usage.ru_stime.tv_usec / 1000;
            if (used > cpu) cpu = used;
            if (killed != NULL) outcome = killed;
            else if (time_limit > 0 && cpu > time_limit) outcome = "TIME_LIMIT_EXCEEDED";
            else if (WIFEXITED(status)) {
                outcome = "ACCEPTED";
                exit_code = WEXITSTATUS(status);
            } else outcome = "RUNTIME_ERROR";
        }
    }
    close(pipefd[0]);
    if (pid < 0) close(pipefd[1]);

    set_outcome(env, result, res_class, outcome);
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, res_class, "terminated", "Z"), terminated);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, res_class, "exitCode", "I"), exit_code);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, res_class, "timeConsumed", "J"), cpu);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, res_class, "memoryConsumed", "J"), peak);

    if (path != executable) free(path);
    for (jsize i = 0; i <= count; i++) free(argv[i]);
    free(argv);
    free(directory);
    free(output);
}
