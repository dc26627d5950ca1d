// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
// A job: the service to start and its tag. Lifetime, recurrence, trigger, retry strategy and
// constraints are taken as given; they tell the host when to run it.
package com.firebase.jobdispatcher;

public class Job {

    final String tag;
    final Class<? extends JobService> service;
    final boolean replaceCurrent;

    private Job(Builder builder) {
        this.tag = builder.tag;
        this.service = builder.service;
        this.replaceCurrent = builder.replaceCurrent;
    }

    public static class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * Ignores its value, as do the next four setters; the library's builder keeps them.
         */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        /**
         * Does not validate, unlike the library, whose build throws for an invalid job.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
