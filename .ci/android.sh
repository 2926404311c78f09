#!/bin/bash
# Run by Maven: fetches the androidx AARs (args: local repository, offline), unzips their classes onto the class paths, links all resources into R
set -e
shopt -s nullglob
target=$PWD/target
aars=$target/aar
if [ ! -f $aars/done ]; then
mkdir -p $aars
dep(){ while read group version artifacts; do for artifact in $artifacts; do type=aar; [[ $artifact = *.jar ]] && type=jar artifact=${artifact%.jar}; echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type><scope>$1</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done; done; }
deps=$(dep compile <<L
androidx.activity 1.9.3 activity activity-ktx activity-compose
androidx.annotation 1.4.1 annotation-experimental
androidx.annotation 1.8.1 annotation-jvm.jar
androidx.arch.core 2.2.0 core-common.jar core-runtime
androidx.autofill 1.0.0 autofill
androidx.collection 1.4.4 collection-jvm.jar
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.material 1.7.6 material-icons-core-android material-ripple-android
androidx.compose.material3 1.3.2 material3-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.concurrent 1.1.0 concurrent-futures.jar
androidx.core 1.13.1 core core-ktx
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.lifecycle 2.8.7 lifecycle-common-jvm.jar lifecycle-common-java8.jar lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-service lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.profileinstaller 1.3.1 profileinstaller
androidx.room 2.5.0 room-common.jar room-ktx room-runtime
androidx.savedstate 1.2.1 savedstate savedstate-ktx
androidx.sqlite 2.3.0 sqlite sqlite-framework
androidx.startup 1.1.1 startup-runtime
androidx.tracing 1.0.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
androidx.work 2.9.1 work-runtime
com.google.guava 1.0 listenablefuture.jar
L
)$(dep test <<L
androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
androidx.test 1.0.1 annotation
androidx.test 1.5.0 core runner
androidx.test 1.6.1 monitor
androidx.test.espresso 3.5.0 espresso-core espresso-idling-resource
androidx.test.ext 1.1.5 junit
androidx.test.services 1.4.2 storage
androidx.work 2.9.1 work-testing
javax.inject 1 javax.inject.jar
org.hamcrest 1.3 hamcrest-library.jar
L
)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" >$aars/pom.xml
mvn -q -B $([ "$2" = true ] && echo -o) -Dmaven.repo.local=$1 -f $aars/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$aars -Dmdep.useSubDirectoryPerScope
for file in $aars/*/*; do classes=$target/classes; [[ $file = */test/* ]] && classes=$target/test-classes; dir=${file%.*} jars=$file; [[ $file = *.aar ]] && unzip -qo $file -d $dir && jars="$dir/classes.jar $dir/libs/*.jar"; for jar in $jars; do unzip -qo $jar -d $classes; done; done
sed -i -e 's/<id \(name="[^"]*"\)\/>/<item type="id" \1\/>/g' -e '/android:lStar/d' $aars/*/*/res/values*/*.xml
touch $aars/done
fi
packages=com.jallador.core res=
for dir in $aars/*/*/; do [ -s $dir/R.txt ] && packages=$packages:$(grep -o 'package="[^"]*' $dir/AndroidManifest.xml | cut -c10-); [ -d $dir/res ] && res="$res -S $dir/res"; done
rm -rf $target/r; mkdir -p $target/r $target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J $target/r -F $target/app.apk
javac -nowarn -d $target/classes $(find $target/r -name R.java)
printf "android_resource_apk=$target/app.apk\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_custom_package=app.lorsaza.memo\n" >$target/test-classes/com/android/tools/test_config.properties
